/*
 * Barcode scanner screen that returns the decoded text to its caller. A ZXing scanner view with a
 * custom viewfinder fills a frame in the layout; the camera starts on each resume once camera
 * permission is held and stops on pause. A decode vibrates briefly and returns scanResultOk with
 * the text under "code", a refused permission returns result code 3, and the close button just
 * finishes.
 */
package com.lormeDex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;

import com.paptap.pt390037.R;

import com.biz.BizHelper;

public class ScannerActivity extends Activity implements View.OnClickListener, me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {

    private me.dm7.barcodescanner.zxing.ZXingScannerView scannerView;

    /**
     * Result code callers check for a successful scan.
     */
    public static int scanResultOk = 1;



    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.admin_preview_scanner  );

        FrameLayout content = findViewById( R.id.scanner );

        // The anonymous subclass overrides createViewFinderView so the library draws
        // BizHelper.ScannerView instead of its default viewfinder.
        scannerView = new me.dm7.barcodescanner.zxing.ZXingScannerView( this ) {
            @Override
            protected me.dm7.barcodescanner.core.IViewFinder createViewFinderView(Context context) {
                return new BizHelper.ScannerView( context );
            }
        };

        content.addView( scannerView );

        findViewById( R.id.btnClosePopUp ).setOnClickListener( this );
    }

    /**
     * The result handler is set before each camera start so decodes reach handleResult.
     */
    private void startScanning() {
        scannerView.setResultHandler( this );
        scannerView.startCamera();  // start the camera
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 must match the case in onRequestPermissionsResult, which starts
            // scanning once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            startScanning();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty grantResults array counts as a refusal, so the screen closes with
                // result code 3.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanning();
                }
                else {
                    setResult( 3, null );
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void handleResult( final com.google.zxing.Result rawResult ) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // A 100 ms vibration signals that a code was read.
        vibrator.vibrate(100);

        Intent myIntent = new Intent();
        myIntent.putExtra( "code", rawResult.getText() );
        // Closing right after setting the result hands the code back to the caller.
        setResult( scanResultOk, myIntent );
        finish();
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.btnClosePopUp:
                // Closing without setResult leaves the caller with the default canceled result.
                finish();
                break;
        }
    }
}

package com.lormeDex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppSettings;
import com.global.ShortCut;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.HttpRequestTask;

/**
 * Base of the admin activities (the app list, the app being edited, the composer): the app they work
 * on, the progress dialog, the bottom popup and the result codes they send back to the activity
 * that opened them.
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, HttpRequestTask.JsonCallback {

    static int requestErrorId = 0;
    static int loginRequestId = 1;

    // result codes, read by the activity below (MyAppsList, then AdminPreview)
    static int resultCloseApp = 3;
    static int resultAppUpdated = 81;
    static int resultAppCreated = 83;
    static int resultAppRemoved = 84;

    public AppSettings appSettings;
    public AppSettings selectedApp;

    public SearchView searchView;
    public TextView searchField;
    public MenuItem searchMenuItem;

    public Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    public Typeface regularTypeface = Typeface.DEFAULT;

    public ProgressDialog progressDialog;

    public View popupView;
    public boolean popupDismissible = true;

    public boolean navigationEnabled = true;

    // the picture view of the element being edited and the document picked for it; the pickers
    // answer with the request codes 60 (picture) and 61 (document)
    public ImageView pictureView;
    public Uri pdfUri;
    public String[] pdfInfo;

    public void showProgressDialog(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        try {
            progressDialog = ProgressDialog.show(this, "", message, true, false);
            if (message.equals("") && progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
    }

    /**
     * Opens the bottom popup titled with message; the caller fills its popupData container and sets
     * the OK button's listener. A popup that is not dismissible closes only through closePopup.
     */
    public void showPopup(String message, boolean dismissible) {
        if (popupView == null) {
            popupView = getLayoutInflater().inflate(R.layout.admin_popup, (ViewGroup) findViewById(android.R.id.content), false);
            ((ViewGroup) findViewById(android.R.id.content)).addView(popupView);
        }
        popupView.findViewById(R.id.btnClosePopUp).setOnClickListener(this);
        ((LinearLayout) popupView.findViewById(R.id.popupData)).removeAllViews();
        ((TextView) popupView.findViewById(R.id.popupLabel)).setText(message);
        popupDismissible = dismissible;
        popupView.setVisibility(View.VISIBLE);
        popupView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_up));
    }

    public void showPopup(String message) {
        showPopup(message, true);
    }

    public void closePopup() {
        if (popupView != null) {
            popupView.setVisibility(View.GONE);
            ((LinearLayout) popupView.findViewById(R.id.popupData)).removeAllViews();
        }
    }

    public boolean isPopupShown() {
        return popupView != null && popupView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the picture at imageUrl in the popup, once, as the screen's legend.
     */
    public void showLegend(String imageUrl) {
        showPopup("");
        ImageView legend = new ImageView(this);
        ((LinearLayout) popupView.findViewById(R.id.popupData)).addView(legend);
        Picasso.with(this).load(imageUrl).into(legend);
    }

    public void tintMenuItem(MenuItem item, int colorId) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        Drawable icon = DrawableCompat.wrap(item.getIcon()).mutate();
        DrawableCompat.setTint(icon, ContextCompat.getColor(this, colorId));
        item.setIcon(icon);
    }

    /**
     * Opens the business app of the selected app as its customers see it; its data was loaded with
     * BizLoader.loadBizData before.
     */
    public void loadSelectedApp() {
        hideProgressDialog();
        Intent intent = new Intent(this, ShortCut.class);
        intent.putExtra("biz_id", selectedApp.getBizId());
        startActivity(intent);
    }

    /**
     * Back to the login screen: AdminPreview clears the stored password on this result.
     */
    public void logout() {
        setResult(2, null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == 60 && pictureView != null) {
            pictureView.setImageURI(data.getData());
        }
        if (requestCode == 61) {
            pdfUri = data.getData();
            String name = pdfUri.getLastPathSegment();
            pdfInfo = new String[]{pdfUri.toString(), name.substring(name.lastIndexOf('.') + 1), name};
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnClosePopUp && popupDismissible) {
            closePopup();
        }
    }

    @Override
    public void getJSON(int requestId, String data) {
        hideProgressDialog();
    }

    @Override
    public void onBackPressed() {
        if (isPopupShown()) {
            if (popupDismissible) {
                closePopup();
            }
            return;
        }
        super.onBackPressed();
    }
}

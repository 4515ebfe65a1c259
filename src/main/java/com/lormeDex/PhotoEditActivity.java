/*
 * Opens the image named by the "location" intent extra in a photo editor screen: Picasso loads it
 * into the editor view's source image, and a PhotoEditor is built around that view. changeImage
 * then applies fixed edits, setting opacity to 50, a brightness filter and white text "hi".
 * photoEditor is only assigned in onCreate, so changeImage relies on it having run.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.paptap.pt390037.R;

import com.squareup.picasso.Picasso;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;

public class PhotoEditActivity extends AppCompatActivity {

    private PhotoEditor photoEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);

        final String location = getIntent().getStringExtra("location");

        PhotoEditorView photoEditorView = findViewById(R.id.photoEditorView);

        ImageView source = photoEditorView.getSource();

        // Picasso loads asynchronously, so the image shows up after onCreate returns.
        Picasso.with(this).load(location).into(source);

        photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .build();

    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void changeImage(View view) {
        photoEditor.setOpacity(50);
        photoEditor.setFilterEffect(PhotoFilter.BRIGHTNESS);
        photoEditor.addText( "hi", android.support.v4.content.ContextCompat.getColor(this, R.color.white) );
    }
}

/*
 * Decodes the picture at the passed path, asks Home.getSourceRect for the region matching the
 * requested aspect, and holds that cut-out in croppedBitmap for both the preview and the Save
 * button. Saving overwrites the source file, so the caller reads the result back from the same
 * path it sent.
 */
package com.peltelix.fingerlock.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.peltelix.fingerlock.Activity.Home;
import com.peltelix.fingerlock.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the centred aspectX:aspectY part of the picture at image-path. Save writes that part as a
 * JPEG over the same file and returns its path; Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

    private String imagePath;
    private Bitmap croppedBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);

        Intent intent = getIntent();
        imagePath = intent.getStringExtra("image-path");
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // A 1:1 aspect is passed when either extra is missing. HomeTest traces one case: a 300x300
        // picture asked for 2:3 yields a 200x300 region.
        Rect crop = Home.getSourceRect(bitmap.getWidth(), bitmap.getHeight(),
                intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1));
        croppedBitmap = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());

        ((ImageView) findViewById(R.id.crop_preview)).setImageBitmap(croppedBitmap);
        findViewById(R.id.save).setOnClickListener(new SaveClick());
        findViewById(R.id.cancel).setOnClickListener(new CancelClick());
    }

    class SaveClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // The original file is replaced by the crop rather than written alongside it,
                // which is why the path returned below matches the input path.
                FileOutputStream outputStream = new FileOutputStream(imagePath);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
                // This result is sent only after compress has run and the stream has closed
                // without throwing.
                setResult(RESULT_OK, new Intent().putExtra("image-path", imagePath));
            } catch (IOException e) {
                // A write failure is reported with the same code as Cancel, so the caller cannot
                // tell the two apart.
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    class CancelClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}

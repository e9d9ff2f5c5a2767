package com.dradadex.ezphoto.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

import com.dradadex.ezphoto.R;

/**
 * Turns a picked image into a background for SaveActivity: the middle of the image in the
 * proportions of the photo's rectangle (the left, top, right and bottom extras), fitted to its
 * size. Done hands it back through PLsApplication.paramBitmap.
 */
public class BackgroundActivity extends Activity {
    Bitmap mBackBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background);

        int width = getIntent().getIntExtra("right", 0) - getIntent().getIntExtra("left", 0);
        int height = getIntent().getIntExtra("bottom", 0) - getIntent().getIntExtra("top", 0);
        Bitmap picked = null;
        try {
            InputStream is = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("uri")));
            picked = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
        }
        if (picked == null || width <= 0 || height <= 0) {
            finish();
            return;
        }

        // Centre crop: the largest part of the picked image with the rectangle's proportions.
        float scale = Math.max((float) width / picked.getWidth(), (float) height / picked.getHeight());
        int srcWidth = Math.round(width / scale);
        int srcHeight = Math.round(height / scale);
        int left = (picked.getWidth() - srcWidth) / 2;
        int top = (picked.getHeight() - srcHeight) / 2;
        mBackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(mBackBitmap).drawBitmap(picked, new Rect(left, top, left + srcWidth, top + srcHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        ((ImageView) findViewById(R.id.ivBackground)).setImageBitmap(mBackBitmap);

        findViewById(R.id.bgDoneButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PLsApplication.getInstance().paramBitmap = mBackBitmap;
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.bgBackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

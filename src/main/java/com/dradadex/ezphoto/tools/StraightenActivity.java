/*
 * Lets the user rotate the image left by ToolsActivity and passes the result to CropActivity.
 * TaskLoadImage decodes tools.bitmapbytes in the background behind a progress dialog and shows it,
 * or closes the screen if nothing decodes. The slider only turns the preview view. Done runs
 * SaveGoTask, which reads mCurrentBitmap and nAngle as they are at that moment. It rotates the
 * pixels, stores them as straighten.bitmapbytes and starts CropActivity on success. Back and the
 * title button share one slide-out, and the all-finish broadcast closes the screen.
 */
package com.dradadex.ezphoto.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.dradadex.ezphoto.R;

/**
 * Straightens the image ToolsActivity saved by an angle from -45 to 45 degrees, then hands the
 * turned image on to CropActivity.
 */
public class StraightenActivity extends Activity {
    // current image
    Bitmap mCurrentBitmap;

    Button btnBack;
    ImageView ivDone;
    ImageView ivPreview;
    SeekBar sbAngle;

    // Progress 45 is 0 degrees, so the slider covers -45..45.
    int nAngle = 0;

    /**
     * Shared by the title button and the hardware back key, so both leave with the same slide
     * animation.
     */
    final void goBack() {
        finish();

        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_straighten);

        btnBack = (Button) findViewById(R.id.straightenTitleAndBackButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        ivDone = (ImageView) findViewById(R.id.straightenDoneButton);
        ivDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is made on each click, since one AsyncTask instance can run only
                // once.
                new SaveGoTask().execute();
            }
        });

        ivPreview = (ImageView) findViewById(R.id.straightenPreview);

        sbAngle = (SeekBar) findViewById(R.id.angleOffsetSeekBar);
        // A maximum of 90 with the start at 45 maps the slider's 0..90 onto -45..45.
        sbAngle.setMax(90);
        sbAngle.setProgress(45);
        sbAngle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 60 gives 15 degrees, and progress 0 gives -45.
                nAngle = progress - 45;
                // The preview turns the view; the pixels are turned once, on Done.
                ivPreview.setRotation(nAngle);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.angleResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress fires onProgressChanged whenever the value changes, which resets
                // nAngle and the preview rotation as well.
                sbAngle.setProgress(45);
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dradadex.ezphoto.allfinish");
        // Pairs with the unregisterReceiver call in onDestroy.
        registerReceiver(myReceiver, intentFilter);

        // Loading starts last, after ivPreview is found, because onPostExecute writes the loaded
        // image into it.
        new TaskLoadImage().execute();
    }

    // Finishes this activity when the all-finish broadcast is received.
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            if ("com.dradadex.ezphoto.allfinish".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    // Load the image ToolsActivity wrote; without one the screen closes.
    final class TaskLoadImage extends AsyncTask {
        CustomProgressDlg progressDialog;

        @Override
        protected final Object doInBackground(Object params[]) {
            byte[] bitmapBytes = ManagerFile.readBytesFromFile(StraightenActivity.this, "tools.bitmapbytes");
            return ManagerFile.decodeBitmapFromBytes(bitmapBytes);
        }

        @Override
        protected final void onPostExecute(Object result) {
            mCurrentBitmap = (Bitmap) result;

            // The isShowing check keeps a dialog that is already gone from being dismissed again.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A missing file or undecodable bytes close the screen instead of showing an empty
            // preview.
            if (null == mCurrentBitmap) {
                finish();
            } else {
                ivPreview.setImageBitmap(mCurrentBitmap);
            }

            super.onPostExecute(result);
        }

        protected final void onPreExecute() {
            progressDialog = new CustomProgressDlg(StraightenActivity.this);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    // Turn the image by the chosen angle (uncovered corners stay transparent), save it for
    // CropActivity and go there.
    final class SaveGoTask extends AsyncTask {
        CustomProgressDlg progressDialog;

        @Override
        protected final Object doInBackground(Object params[]) {
            // If Done is tapped before loading has finished there is no bitmap, so the task
            // reports false and nothing is saved.
            if (null == mCurrentBitmap) {
                return false;
            }

            // nAngle is read here, on the worker thread; slider moves made after Done don't reach
            // this rotation.
            Bitmap straightBmp = ManagerFile.rotateBitmap(mCurrentBitmap, nAngle);
            byte[] bytes = ManagerFile.bitmapToBytes(straightBmp);

            return ManagerFile.writeBytesToFile(StraightenActivity.this, "straighten.bitmapbytes", bytes);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns false when there is no bitmap, and otherwise the outcome of
            // the write.
            Boolean success = (Boolean) result;

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A failed write keeps the user on this screen with nothing started.
            if (success) {
                startActivity(new Intent(StraightenActivity.this, CropActivity.class));
            }

            super.onPostExecute(success);
        }

        protected final void onPreExecute() {
            progressDialog = new CustomProgressDlg(StraightenActivity.this);
            progressDialog.show();

            super.onPreExecute();
        }
    }
}

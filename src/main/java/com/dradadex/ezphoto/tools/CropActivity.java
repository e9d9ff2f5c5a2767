/*
 * Lets the user frame the straightened image and export the framed part at a chosen pixel size.
 * onCreate decodes the bytes stored as straighten.bitmapbytes and shows them in an EraserImageView
 * that handles its own touches. setTargetSize then sizes that view. The size and preset dialogs
 * call setTargetSize again on dismiss when they report a result. Done renders the view scaled to
 * the target size, stores it as feather.bitmapbytes and starts SaveActivity. The all-finish
 * broadcast closes the screen.
 */
package com.dradadex.ezphoto.tools;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dradadex.ezphoto.R;

/**
 * Frames the straightened image to a chosen size in dots: the view is the frame, the image pans
 * and pinches inside it, and Done writes what the frame shows at that size for SaveActivity.
 */
public class CropActivity extends Activity {
    /**
     * Container whose padded inner area caps how large the frame view may grow.
     */
    FrameLayout cropFrame;
    EraserImageView cropView;
    Bitmap mCurrentBitmap;

    // chosen output size in dots; the image's own size until one is chosen
    int nTargetWidth;
    int nTargetHeight;

    /**
     * The pixel cap for one edited image, the same one ToolsActivity decodes within.
     */
    public static int getMaxPixels(Activity a) {
        return ToolsActivity.getMaxImagePixels(a);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dradadex.ezphoto.allfinish");
        // The receiver is registered before the early finish below, so onDestroy always has a
        // registration to remove.
        registerReceiver(myReceiver, intentFilter);

        byte[] bitmapBytes = ManagerFile.readBytesFromFile(this, "straighten.bitmapbytes");
        mCurrentBitmap = ManagerFile.decodeBitmapFromBytes(bitmapBytes);
        if (mCurrentBitmap == null) {
            finish();
            return;
        }

        cropFrame = (FrameLayout) findViewById(R.id.cropFrame);
        cropView = (EraserImageView) findViewById(R.id.cropImageView);
        cropView.setDefaultMarginDip(0);
        cropView.setBitmap(mCurrentBitmap);
        cropView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {
                return cropView.handleTouchEvent(m);
            }
        });
        // The target starts at the image's own size, so Done without a chosen size writes at the
        // image's resolution.
        setTargetSize(mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());

        findViewById(R.id.cropTitleAndBackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                // Runs right after finish so the screen slides out as a back navigation.
                overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });

        findViewById(R.id.cropSizeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CustomRatioDlg dlg = new CustomRatioDlg(CropActivity.this, nTargetWidth, nTargetHeight);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CustomRatioDlg dlg = (CustomRatioDlg) dialog;
                        if (dlg.m_bResult) {
                            // The cast drops any fraction, e.g. 600.7 becomes 600.
                            setTargetSize((int) dlg.m_fNewWidth, (int) dlg.m_fNewHeight);
                        }
                    }
                });
                dlg.show();
            }
        });

        findViewById(R.id.cropPresetButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VisaPassDlg dlg = new VisaPassDlg(CropActivity.this);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        VisaPassDlg dlg = (VisaPassDlg) dialog;
                        if (dlg.m_bResult) {
                            setTargetSize(dlg.m_nNewWidth, dlg.m_nNewHeight);
                        }
                    }
                });
                dlg.show();
            }
        });

        findViewById(R.id.cropDoneButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The frame is drawn into the output, scaled up to the chosen size; what lies
                // outside the image stays transparent.
                Bitmap cropped = Bitmap.createBitmap(nTargetWidth, nTargetHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cropped);
                // Example: a 600 x 800 target and a 300 x 400 view give a scale of 2 on both axes,
                // so each view pixel covers 2 x 2 output pixels. The two factors differ only where
                // rounding in setTargetSize shifted the view's proportions.
                canvas.scale((float) nTargetWidth / cropView.getWidth(), (float) nTargetHeight / cropView.getHeight());
                cropView.draw(canvas);

                // SaveActivity starts only after a successful write; otherwise the screen stays as
                // it is.
                if (ManagerFile.writeBytesToFile(CropActivity.this, "feather.bitmapbytes", ManagerFile.bitmapToBytes(cropped))) {
                    startActivity(new Intent(CropActivity.this, SaveActivity.class));
                }
            }
        });
    }

    /**
     * Gives the frame the proportions of the size chosen, as large as the container's padded area allows.
     */
    void setTargetSize(final int width, final int height) {
        nTargetWidth = width;
        nTargetHeight = height;
        // During onCreate the frame has not been laid out yet and its size reads 0, so the sizing
        // is posted to run after layout.
        cropFrame.post(new Runnable() {
            public void run() {
                int innerWidth = cropFrame.getWidth() - cropFrame.getPaddingLeft() - cropFrame.getPaddingRight();
                int innerHeight = cropFrame.getHeight() - cropFrame.getPaddingTop() - cropFrame.getPaddingBottom();
                // Example: an inner area of 900 x 1200 and a 600 x 800 target give min(1.5, 1.5) =
                // 1.5 and a 900 x 1200 view. An 800 x 600 target gives min(1.125, 2) = 1.125 and a
                // 900 x 675 view.
                float scale = Math.min((float) innerWidth / width, (float) innerHeight / height);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cropView.getLayoutParams();
                params.width = Math.round(width * scale);
                params.height = Math.round(height * scale);
                cropView.setLayoutParams(params);
            }
        });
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
        // Pairs with the registerReceiver call in onCreate; the receiver is removed before the
        // activity goes away.
        unregisterReceiver(myReceiver);

        super.onDestroy();
    }
}

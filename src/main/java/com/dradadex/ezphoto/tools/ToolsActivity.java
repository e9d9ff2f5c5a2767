/*
 * Lets the user adjust one picked photo and hands the result on to the next screen. The image uri
 * comes in the launching intent. On the first window focus, TaskLoadImage copies it to a local
 * file, decodes it scaled to about the screen's pixel count, applies the EXIF rotation and fades
 * it into the preview. Rotate, mirror and flip replace mCurrentBitmap outright. The blur and color
 * sliders only change shared fields: blur is re-rendered into a new bitmap, and the color fields
 * are folded by setCurrentColorFilter into one ColorMatrix filter on the preview. SaveGoTask
 * applies the same blur and filter to a new bitmap, writes its bytes to a file and opens
 * StraightenActivity.
 */
package com.dradadex.ezphoto.tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.dradadex.ezphoto.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;

/**
 * mCurrentBitmap is the one working image and is owned by this activity: each transform recycles
 * the old bitmap and stores the new one, and a new load recycles whatever was there before.
 */
public class ToolsActivity extends Activity {
    // current image
    Bitmap mCurrentBitmap;

    Button btnBack;
    ImageView ivDone;
    ImageView ivPreview;

    Button btnRotateRight;
    Button btnMirror;
    Button btnFlip;
    RadioButton radioBtnColor;
    Button btnChange;
    SeekBar sbBlur;
    SeekBar sbContrast;
    SeekBar sbBrightness;
    SeekBar sbSaturation;
    SeekBar sbSepia;
    SeekBar sbHue;
    SeekBar sbWarmth;
    SeekBar sbTint;

    Uri imageUri; // original image
    String strImagePath; // path of the copied image

    // current settings value
    int nBrightness = 0;
    /**
     * Neutral starting values: contrast runs 0 to 10 and saturation 0 to 2, each with 1 meaning no
     * change; sepia, tint and warmth run 0 to 510, with 255 meaning no change.
     */
    float fContrast = 1f;
    float fSaturation = 1f;
    float fSapia = 255f;
    float fTint = 255f;
    float fTemp = 255f;
    /**
     * Hue shift in degrees, from -180 to 180, where 0 leaves colors as they are.
     */
    float fHue = 0f;

    /**
     * Rebuilt by setCurrentColorFilter on every slider change; the preview and SaveGoTask both
     * read it.
     */
    ColorMatrixColorFilter currentColorFilter;

    /**
     * 0 means no blur; the blur slider keeps it between 0 and 25.
     */
    int nCurrentBlurRadius = 0;
    /**
     * Set when the first load starts, not when it ends, so onWindowFocusChanged starts only one
     * automatic load and onResume can re-enable the controls.
     */
    boolean imageLoaded = false;

    private AdView mAdView;

    // Enables or disables the back, done and preview controls.
    final void setControlsEnabled(boolean enabled) {
        if (null != btnBack) btnBack.setEnabled(enabled);
        if (null != ivDone) ivDone.setEnabled(enabled);
        if (null != ivPreview) ivPreview.setEnabled(enabled);
    }

    /**
     * Leaves the screen with a slide: the back button, the hardware back key and nothing else
     * route here.
     */
    final void goBack() {
        finish();

        // The transition override has to come right after finish() for the slide animation to
        // apply to this exit.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    /**
     * Pixel budget used when decoding; for a 1080 x 1920 screen it gives 2,073,600 x 1.05 =
     * 2,177,280 pixels.
     */
    public static int getMaxImagePixels(Activity a) {
        Point screenSize = PLsDevice.getScreenSize(a);
        return  (int) (screenSize.y * screenSize.x * 1.05);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tools);

        // get image uri
        imageUri = getIntent().getData();

        // Buttons, seek bars and the preview are looked up once here and kept in fields, because
        // the listeners and tasks below use them.
        btnBack = (Button) findViewById(R.id.toolTitleAndBackButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        ivDone = (ImageView) findViewById(R.id.toolDoneButton);
        ivDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is built for each click, because an AsyncTask instance can run only
                // once.
                new SaveGoTask().execute();
            }
        });

        // preview image
        ivPreview = (ImageView) findViewById(R.id.imagePreview);

        btnRotateRight = (Button) findViewById(R.id.toolRotateRightButton);
        btnMirror = (Button) findViewById(R.id.toolMirrorButton);
        btnFlip = (Button) findViewById(R.id.toolFlipButton);
        radioBtnColor = (RadioButton) findViewById(R.id.toolColorButton);
        btnChange = (Button) findViewById(R.id.toolChangeButton);
        sbBlur = (SeekBar) findViewById(R.id.blurOffsetSeekBar);
        sbContrast = (SeekBar) findViewById(R.id.contrastOffsetSeekBar);
        sbBrightness = (SeekBar) findViewById(R.id.brightnessOffsetSeekBar);
        sbSaturation = (SeekBar) findViewById(R.id.saturationOffsetSeekBar);
        sbSepia = (SeekBar) findViewById(R.id.sepiaOffsetSeekBar);
        sbWarmth = (SeekBar) findViewById(R.id.warmthOffsetSeekBar);
        sbTint = (SeekBar) findViewById(R.id.tintOffsetSeekBar);
        sbHue = (SeekBar) findViewById(R.id.hueOffsetSeekBar);

        // rotate
        btnRotateRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any transform first closes the color panel.
                uncheckedRadioButtons();

                if (null != mCurrentBitmap) {
                    // The preview lets go of the bitmap before the transform recycles it, so the
                    // view never draws a recycled bitmap.
                    ivPreview.setImageBitmap(null);
                    // A 90 degree turn swaps width and height, so repeated clicks give 90, 180,
                    // 270 and back to 0.
                    mCurrentBitmap = getRotateBitmap(mCurrentBitmap, 90);
                    // The current blur radius is re-applied to the new bitmap; the color filter
                    // lives on the ImageView and carries over unchanged.
                    ivPreview.setImageBitmap(getBlurBitmap());
                }
            }
        });

        // mirror
        btnMirror.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uncheckedRadioButtons();

                if (null != mCurrentBitmap) {
                    ivPreview.setImageBitmap(null);
                    // Mirrors left to right; the same clear-then-replace order as rotate applies.
                    mCurrentBitmap = getMirrorBitmap(mCurrentBitmap);
                    ivPreview.setImageBitmap(getBlurBitmap());
                }
            }
        });

        // flip
        btnFlip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uncheckedRadioButtons();

                if (null != mCurrentBitmap) {
                    ivPreview.setImageBitmap(null);
                    // Flips top to bottom; the same clear-then-replace order as rotate applies.
                    mCurrentBitmap = getFlipBitmap(mCurrentBitmap);
                    ivPreview.setImageBitmap(getBlurBitmap());
                }
            }
        });

        // color
        radioBtnColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the color radio button shows the color panel, and unchecking it hides
                // the panel.
                showColor(b);
            }
        });

        // blur value changed
        sbBlur.setMax(25);
        // The max of 25 on the line above keeps the progress inside the blur script's radius
        // limit; progress 0 means no blur.
        sbBlur.setProgress(0);
        sbBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the slider before an image is loaded does nothing.
                if (null != mCurrentBitmap) {
                    ivPreview.setImageBitmap(null);
                    // Every change renders a new blurred copy from mCurrentBitmap, so blur never
                    // stacks on blur.
                    nCurrentBlurRadius = progress;
                    Bitmap blurBmp = getBlurBitmap();
                    ivPreview.setImageBitmap(blurBmp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // blur reset
        findViewById(R.id.blurResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setProgress calls the listener only when the value actually changes, and that
                // call rebuilds the preview.
                sbBlur.setProgress(0);
            }
        });

        // sapia filter
        sbSepia.setMax(510);
        // The max must be set before the progress: SeekBar clamps progress to its current max, so
        // 255 set against the default max of 100 would be stored as 100.
        sbSepia.setProgress(255);
        sbSepia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The raw 0 to 510 progress is stored; setCurrentColorFilter clamps it and turns
                // it into a matrix.
                fSapia = i;

                // Each slider rebuilds the whole matrix from every field, so the result always
                // shows all eight color settings together.
                setCurrentColorFilter();
                // Only the ImageView is filtered; the pixels of mCurrentBitmap stay unchanged
                // until SaveGoTask draws them.
                ivPreview.setColorFilter(currentColorFilter);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // reset sapia filter
        findViewById(R.id.sepiaResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbSepia.setProgress(255);
            }
        });

        // hue color matrix filter
        sbHue.setMax(360);
        // 180 is the middle of 0 to 360 and maps to no hue shift.
        sbHue.setProgress(180);
        sbHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Progress 270 gives +90 degrees, and progress 0 gives -180.
                fHue = i - 180;

                setCurrentColorFilter();
                ivPreview.setColorFilter(currentColorFilter);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // reset hue filter
        findViewById(R.id.hueResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbHue.setProgress(180);
            }
        });

        // temperature matrix filter
        sbWarmth.setMax(510);
        // 255 is the middle of 0 to 510, so the warmth starts neutral.
        sbWarmth.setProgress(255);
        sbWarmth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // setCurrentColorFilter turns this progress into a red and blue scale; 510 warms
                // and 0 cools.
                fTemp = i;

                setCurrentColorFilter();
                ivPreview.setColorFilter(currentColorFilter);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // reset temperature filter
        findViewById(R.id.warmthResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbWarmth.setProgress(255);
            }
        });

        // tint matrix filter
        sbTint.setMax(510);
        // 255 is the middle of 0 to 510, so the tint starts neutral.
        sbTint.setProgress(255);
        sbTint.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // setCurrentColorFilter turns this progress into red, green and blue scales.
                fTint = i;

                setCurrentColorFilter();
                ivPreview.setColorFilter(currentColorFilter);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // reset tint filter
        findViewById(R.id.tintResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbTint.setProgress(255);
            }
        });

        // brightness color matrix filter
        sbBrightness.setMax(511);
        // A max of 511 centred at 256 gives offsets from -256 to 255.
        sbBrightness.setProgress(256);
        sbBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Progress 300 gives +44, which is added to each of red, green and blue.
                nBrightness = i - 256;

                setCurrentColorFilter();
                ivPreview.setColorFilter(currentColorFilter);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // reset brightness matrix
        findViewById(R.id.brightnessResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbBrightness.setProgress(256);
            }
        });

        // contrast color matrix
        sbContrast.setMax(400);
        // 200 is the middle and maps to contrast 1, which means no change.
        sbContrast.setProgress(200);
        sbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // The two halves of the slider are scaled differently: 0 to 200 covers contrast 0
                // to 1, and 200 to 400 covers 1 to 10. For example, 100 gives 0.5, 300 gives 1 + 9
                // x 0.5 = 5.5, and 400 gives 10.
                if (i <= 200) { // 0-1
                    fContrast = i / 200f;
                } else { // 1-10
                    fContrast = 1 + 9 * (i / 200f - 1);
                }

                setCurrentColorFilter();
                ivPreview.setColorFilter(currentColorFilter);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // reset contrast matrix
        findViewById(R.id.contrastResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbContrast.setProgress(200);
            }
        });

        // saturation color matrix
        sbSaturation.setMax(200);
        // 100 maps to saturation 1, which means no change.
        sbSaturation.setProgress(100);
        sbSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Progress 150 gives 1.5; progress 0 gives 0, which setSaturation turns into
                // grayscale.
                fSaturation = i / 100f;

                setCurrentColorFilter();
                ivPreview.setColorFilter(currentColorFilter);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // reset saturation matrix
        findViewById(R.id.saturationResetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sbSaturation.setProgress(100);
            }
        });

        // change image
        btnChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                uncheckedRadioButtons();

                // Asks for any image through a system chooser with no title; request code 2 is the
                // one onActivityResult checks.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, null), 2);
            }
        });

        // if this is set, the controls will enable after the image loads.
        setControlsEnabled(false);

        // Another screen can close this one by sending this action; the receiver is removed again
        // in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dradadex.ezphoto.allfinish");
        registerReceiver(myReceiver, intentFilter);
    }

    /**
     * Unchecking fires onCheckedChanged only if the button was checked, so showColor(false) is
     * also called directly to make sure the panel is hidden.
     */
    private void uncheckedRadioButtons() {
        radioBtnColor.setChecked(false);
        showColor(false);
    }

    /**
     * GONE, rather than INVISIBLE, also gives the panel's space back to the layout.
     */
    private void showColor(boolean visible) {
        if (visible) {
            findViewById(R.id.liColor).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.liColor).setVisibility(View.GONE);
        }
    }

    // Finishes this activity when the all-finish broadcast is received.
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) return;

            // Putting the constant first makes a null action simply not match.
            if ("com.dradadex.ezphoto.allfinish".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(myReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through goBack so it gets the same slide transition as the title
        // button; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Once a load has started, coming back to this screen enables the controls again.
        if (imageLoaded)
            setControlsEnabled(true);

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The first load waits until the window first gains focus; setting the flag before
        // starting the task keeps later focus changes from loading again.
        if (hasFocus && !imageLoaded) {
            imageLoaded = true;

            new TaskLoadImage().execute();
        }
    }

    // rotate bitmap
    public Bitmap getRotateBitmap(Bitmap originalImage, int angle) {
        Bitmap rotatedImage = null;

        // A null input returns null and recycles nothing.
        if (null != originalImage) {
            Matrix matrix = new Matrix();
            // The turn is about the centre, and createBitmap with filtering set to true smooths
            // the resampled pixels.
            matrix.postRotate(angle, mCurrentBitmap.getWidth() / 2f, mCurrentBitmap.getHeight() / 2f);
            rotatedImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
            // The input is recycled, so the caller must stop using it; the handlers replace
            // mCurrentBitmap with the return value at once.
            originalImage.recycle();
        }
        return rotatedImage;
    }

    // mirror bitmap horizontally
    public Bitmap getMirrorBitmap(Bitmap originalImage) {
        Bitmap mirroredImage = null;

        if (null != originalImage) {
            Matrix matrix = new Matrix();
            // An x scale of -1 about the centre mirrors left to right; the input is recycled as in
            // rotate.
            matrix.postScale(-1, 1, mCurrentBitmap.getWidth() / 2f, mCurrentBitmap.getHeight() / 2f);
            mirroredImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
            originalImage.recycle();
        }
        return mirroredImage;
    }

    // flip bitmap vertically
    public Bitmap getFlipBitmap(Bitmap originalImage) {
        Bitmap flippedImage = null;

        if (null != originalImage) {
            Matrix matrix = new Matrix();
            // A y scale of -1 about the centre flips top to bottom; the input is recycled as in
            // rotate.
            matrix.postScale(1, -1, mCurrentBitmap.getWidth() / 2f, mCurrentBitmap.getHeight() / 2f);
            flippedImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
            originalImage.recycle();
        }
        return flippedImage;
    }

    // set current color filter
    public void setCurrentColorFilter() {
        // Builds a new matrix from scratch on every call. Each postConcat applies its matrix after
        // those before it, so the color passes through brightness and contrast, then saturation,
        // sepia, temperature, tint and hue, in that order.
        ColorMatrix cmMatrix = new ColorMatrix();

        // Brightness & Contrast
        cmMatrix.set(new float[]{fContrast, 0, 0, 0, nBrightness, 0, fContrast, 0, 0, nBrightness, 0, 0, fContrast, 0, nBrightness, 0, 0, 0, 1, 0});

        // Saturation
        ColorMatrix colorMatrix = new ColorMatrix();
        // Saturation 1 is the identity and 0 is grayscale.
        colorMatrix.setSaturation(fSaturation);
        cmMatrix.postConcat(colorMatrix);

        // Sepia
        ColorMatrix depthMatrix = new ColorMatrix();
        // v is replaced in both branches that change anything; at 255 it is not read.
        float v = 255;
        // Clamped to 0 to 510 even though the slider cannot leave that range.
        float mDepth = Math.min(Math.max(fSapia, 0), 510);

        // if value of depth is 255, we just keep the color matrix as early
        if (mDepth == 255) {
            // At exactly 255 the identity matrix is used, so this stage changes nothing.
            depthMatrix.reset();
        } else if (mDepth < 255){
            // Below the midpoint, for example mDepth 155, v is 100: red, green and blue are each
            // scaled by 1 - 100/255, about 0.61, and red gets an offset of +100. At progress 0
            // every channel is scaled by 0 and red is set to 255.
            v = 255 - mDepth;

            // Create depth matrix and set depth
            depthMatrix.set(new float[] {
                    (1f - v / 255f), 0, 0, 0, v,
                    0, (1f - v / 255f), 0, 0, 0,
                    0, 0, (1f - v / 255f), 0, 0,
                    0, 0, 0, 1f, 0,
            });
        } else {
            // Above the midpoint v runs from 0 to 1; for example mDepth 382.5 gives 0.5.
            v = (mDepth - 255f) / 255f;

            // At v 0 this matrix is the identity, and at v 1 each row becomes its fixed weighted
            // mix of red, green and blue, so the slider blends between the two.
            depthMatrix.set(new float[] {
                    1f - 0.787f * v, 0.715f * v, 0.072f * v, 0, 0,
                    0.202f * v, 1f - 0.321f * v, 0.068f * v, 0, 0,
                    0.175f * v, 0.586f * v, 1f - 0.941f * v, 0, 0,
                    0, 0, 0, 1f, 0,
            });
        }

        // combine depth matrix
        cmMatrix.postConcat(depthMatrix);

        //  temperature
        ColorMatrix tempMatrix = new ColorMatrix();

        float fTempMin = 0;
        float fTempMax = 510;
        // Clamped to 0 to 510 before it is scaled.
        float Temp = Math.min(Math.max(fTemp, fTempMin), fTempMax);
        // The range is mapped to -0.2 to +0.2; for example 510 gives (510 - 255) / 255 / 5 = 0.2.
        Temp = (Temp - 255) / 255 / 5;

        // At +0.2, red is scaled by 1.2 and blue by 0.8; at -0.2 it is the other way round. Green
        // is left alone.
        tempMatrix.set(new float[] {
                1 + Temp, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1 - Temp, 0, 0,
                0, 0, 0, 1f, 0,
        });

        // combine temperature matrix
        cmMatrix.postConcat(tempMatrix);

        // tint
        ColorMatrix tintMatrix = new ColorMatrix();

        float fTintMin =0;
        float fTintMax =510;
        // Clamped to 0 to 510 before it is scaled.
        float mTint = Math.min(Math.max(fTint, fTintMin), fTintMax);
        // Uses the same -0.2 to +0.2 mapping as the temperature.
        mTint = (mTint - 255) / 255 / 5;

        // At +0.2 the scales are red 1.2, green 0.8 and blue 1.4; at -0.2 they are red 0.8, green
        // 1.2 and blue 0.6.
        tintMatrix.set(new float[] {
                1 + mTint, 0, 0, 0, 0,
                0, 1 - mTint, 0, 0, 0,
                0, 0, 1 + 2 * mTint, 0, 0,
                0, 0, 0, 1f, 0,
        });

        // combine tint matrix
        cmMatrix.postConcat(tintMatrix);

        // hue
        double fAngle = cleanValue(fHue, 180f) / 180f * (float) Math.PI;
        // fAngle is fHue clamped to plus or minus 180 by cleanValue and converted to radians, so
        // 90 becomes pi/2. At 0 the matrix is skipped, because with cos 1 and sin 0 it would be
        // the identity: for example, entry 0 would be 0.213 + 0.787 = 1.
        if(fAngle != 0) {
            float fCosVal = (float) Math.cos(fAngle);
            float fSinVal = (float) Math.sin(fAngle);

            float arrMatMix[] = new float[25];

            // Each row mixes the weights 0.213, 0.715 and 0.072 with cos and sin terms; rows one
            // to three produce the red, green and blue outputs.
            arrMatMix[0] = 0.213f + fCosVal * 0.787f + fSinVal * -0.213f;
            arrMatMix[1] = 0.715f + fCosVal * -0.715f + fSinVal * -0.715f;
            arrMatMix[2] = 0.072f + fCosVal * -0.072f + fSinVal * 0.928f;
            arrMatMix[3] = 0.0f;
            arrMatMix[4] = 0.0f;

            arrMatMix[5] = 0.213f + fCosVal * -0.213f + fSinVal *  0.143f;
            arrMatMix[6] = 0.715f + fCosVal * 0.28500003f + fSinVal * 0.140000f;
            arrMatMix[7] = 0.072f + fCosVal * -0.072f + fSinVal * -0.283f;
            arrMatMix[8] = 0.0f;
            arrMatMix[9] = 0.0f;

            arrMatMix[10] = 0.213f + fCosVal * -0.213f + fSinVal *  -0.787f;
            arrMatMix[11] = 0.715f + fCosVal * -0.715f + fSinVal * 0.715000f;
            arrMatMix[12] = 0.072f + fCosVal * 0.928f + fSinVal * 0.072000f;
            arrMatMix[13] = 0.0f;
            arrMatMix[14] = 0.0f;

            arrMatMix[15] = 0.0f;
            arrMatMix[16] = 0.0f;
            arrMatMix[17] = 0.0f;
            arrMatMix[18] = 1.0f;
            arrMatMix[19] = 0.0f;

            arrMatMix[20] = 0.0f;
            arrMatMix[21] = 0.0f;
            arrMatMix[22] = 0.0f;
            arrMatMix[23] = 0.0f;
            arrMatMix[24] = 1.0f;

            ColorMatrix hueMatrix = new ColorMatrix(arrMatMix);

            // combine hue matrix
            cmMatrix.postConcat(hueMatrix);
        }

        // set to color filter
        currentColorFilter = new ColorMatrixColorFilter(cmMatrix);
    }

    /**
     * Clamps to the range from -p_limit to p_limit; for example (200, 180) gives 180 and (-200,
     * 180) gives -180.
     */
    protected static float cleanValue(float p_val, float p_limit) {
        return Math.min(p_limit, Math.max(-p_limit, p_val));
    }

    // get blur bitmap
    public Bitmap getBlurBitmap() {
        // With no blur this returns mCurrentBitmap itself, not a copy; radii outside 1 to 25 also
        // pass through, because the blur script accepts only that range.
        if (nCurrentBlurRadius <= 0 || nCurrentBlurRadius > 25) return mCurrentBitmap;

        // The output has the same size as the source, and ARGB_8888 matches the four-byte U8_4
        // element given to the blur script.
        Bitmap bmpOut = Bitmap.createBitmap(mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // A RenderScript context is created for each call and destroyed once the result has been
        // copied out.
        RenderScript rs = RenderScript.create(this);
        Allocation rsInput = Allocation.createFromBitmap(rs, mCurrentBitmap);
        Allocation rsOutput = Allocation.createFromBitmap(rs, bmpOut);

        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blurScript.setInput(rsInput);
        blurScript.setRadius(nCurrentBlurRadius); // MAX 25.f
        blurScript.forEach(rsOutput);

        // Copies the blurred pixels from the output allocation back into bmpOut.
        rsOutput.copyTo(bmpOut);
        rs.destroy();

        return bmpOut;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // When the picker returns no intent, for example because it was cancelled, nothing
        // happens.
        if (result == null) return;

        // Request code 2 is the one used by the change-image button.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri newUri = result.getData();
            if (newUri != null) {
                // The uri is replaced before the load, so the new task and its error path both
                // read the new image.
                imageUri = newUri;

                // start load image, new thread will be fetch the image again.
                new TaskLoadImage().execute();
            }
        }
    }

    /**
     * Initializes the mobile ads library with the app id from resources, requests a banner, and
     * makes the ad view visible only after onAdLoaded is called.
     */
    private void setAdmobAds() {
        // Admob
        MobileAds.initialize(this, getResources().getString(R.string.banner_ad_app_id));
        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")   //for test
                .build();

        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    // Load image.
    final class TaskLoadImage extends AsyncTask  {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        CustomProgressDlg progressDialog;
        /**
         * Records the last step loadImage reached: it starts as "-" and gets a different code
         * before each failed return and before the successful one.
         */
        String statusCode = "-";

        /**
         * Runs on the background thread. As a side effect it sets strImagePath, which the error
         * path in onPostExecute reads later.
         */
        private Bitmap loadImage() {

            long start = System.currentTimeMillis();
            // 500 ms is the shortest time that may pass before the image is shown.
            final long MIN_TIME_MSEC = 500; // to avoid screen flashing

            // copy the picked uri to a local file
            strImagePath = ManagerFile.copyUriToFile(ToolsActivity.this, imageUri, "picked.imagecopy");
            // Null means the picked uri could not be copied to the local file.
            if (null == strImagePath) {
                statusCode = "t3";
                return null;
            }

            // get exif rotation
            int rotate = BitmapFile.getExifRotation(strImagePath);

            // Decode the image file into a Bitmap sized to fit on our screen.
            final int maxPixels = getMaxImagePixels(ToolsActivity.this);
            // The decode is limited to the screen-based pixel budget, so large photos arrive
            // already scaled down.
            Bitmap bmp = BitmapFile.decodeScaledBitmap(strImagePath, maxPixels);
            if (null == bmp) {
                statusCode = "t4";
                return null;
            }

            // rotate photo if needs
            if (rotate != 0) {
                // rotateBitmap may return its input; the original is recycled only when a new
                // bitmap came back, so the result is never recycled.
                Bitmap rotatedBmp = ManagerFile.rotateBitmap(bmp, rotate);
                if (bmp != rotatedBmp)
                    bmp.recycle();
                bmp = rotatedBmp;
            }

            // Catches a null result from the rotation step.
            if (null == bmp) {
                statusCode = "t5";
                return null;
            }

            // To avoid a little stutter, we want to have some minimum amount of
            // time elapse before the image appears on-screen. We subtract off
            // whatever time already elapsed.
            long pause = MIN_TIME_MSEC - (System.currentTimeMillis() - start);
            // For example, a load that took 120 ms sleeps for 380 ms; a load that took longer than
            // 500 ms does not sleep.
            if (pause > 0) {
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    // don't care
                }
            }

            statusCode = "t6";
            return bmp;
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            // The raw AsyncTask hands back a Bitmap, or null on failure, as an Object.
            return loadImage();
        }

        /**
         * Runs on the UI thread, so it can touch the views and the fields that the listeners
         * share.
         */
        protected final void onPostExecute(Object result) {
            Bitmap newBitmap = (Bitmap)result;

            // The old bitmap is recycled even when the load failed, so the preview lets go of it
            // first. In that case mCurrentBitmap ends up null, and the rotate, mirror, flip and
            // blur handlers do nothing.
            if (null != mCurrentBitmap) {
                ivPreview.setImageBitmap(null);
                mCurrentBitmap.recycle();
                mCurrentBitmap = null;
            }

            // update current bitmap
            mCurrentBitmap = newBitmap;

            // The dialog is dismissed on both success and failure.
            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Failure path: there is no bitmap, or there is no preview view to show it in.
            if (null == newBitmap || null == ivPreview) {
                // Show error dialog.

                // for debug
                String productLog = (null == ivPreview?"imageView:null,":"") + statusCode + ",";
                try {
                    String strUri = imageUri.toString();
                    int len = strUri.length();
                    productLog += (len > 15 ? (strUri.substring(0, 9) + "**" + strUri.substring(len-7, len)) : "") + ",";
                } catch (Exception e) {
                    productLog += "e,";
                }

                try {
                    String scheme = imageUri.getScheme();
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        productLog += getContentResolver().getType(imageUri) + ",";
                    } else {
                        productLog += "?,";
                    }
                } catch (Exception e) {
                    productLog += "e,";
                }

                // This is a bounds-only decode of the picked uri. A uri that cannot be opened
                // leaves no mime type, so it gets the not-an-image error dialog.
                try {
                    // for more exact info. we decode file again
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try (InputStream in = getContentResolver().openInputStream(imageUri)) {
                        BitmapFactory.decodeStream(in, null, options);
                    } catch (Exception e) {
                        productLog += "e,";
                    }
                    int width = options.outWidth;
                    int height = options.outHeight;
                    String imageType = options.outMimeType;

                    productLog += width + "x" + height + "-" + imageType;
                    // Both branches below show the same error dialog; only the details gathered
                    // for the log differ.
                    if (imageType != null && imageType.startsWith("image")) {
                        productLog += ":ok,";

                        if (strImagePath == null) {
                            productLog += "path:null,";
                        } else {
                            BitmapFactory.Options options2 = BitmapFile.getBitmapBounds(strImagePath);
                            productLog += options2.outWidth + "x" + options2.outHeight + "-" + options2.outMimeType + ",";
                        }

                        // show alert dialog.
                        AlertDialog photoErrorDialog = new AlertDialog.Builder(new ContextThemeWrapper(ToolsActivity.this, R.style.AppAlertDialog))
                                .setTitle(R.string.dialog_load_error_title)
                                .setMessage(getText(R.string.dialog_load_error_message))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                    // Cancel also plays the slide transition, as goBack does; OK
                                    // just finishes.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();

                                        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                                    }
                                }).setCancelable(false).create();
                        // Together with setCancelable(false), this means neither the back key nor
                        // an outside touch closes the dialog, so one of the two buttons, both of
                        // which finish the activity, must be pressed.
                        photoErrorDialog.setCanceledOnTouchOutside(false);
                        photoErrorDialog.show();
                    } else {
                        productLog += ":no,";
                        try {
                            if (strImagePath != null) {
                                BitmapFactory.Options options2 = BitmapFile.getBitmapBounds(strImagePath);
                                productLog += options2.outWidth + "x" + options2.outHeight + "-" + options2.outMimeType + ",";
                            } else {
                                productLog += "path:null,";
                            }
                        } catch (Exception e) {
                            productLog += "e,";
                        }

                        AlertDialog photoErrorDialog = new AlertDialog.Builder(new ContextThemeWrapper(ToolsActivity.this, R.style.AppAlertDialog))
                                .setTitle(R.string.dialog_load_error_title)
                                .setMessage(getText(R.string.dialog_load_error_message))
                                .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();

                                        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
                                    }
                                }).setCancelable(false).create();
                        photoErrorDialog.setCanceledOnTouchOutside(false);
                        photoErrorDialog.show();
                    }
                } catch (Exception e) {
                }

                // Returns before the slider reset and the fade-in, so this path never calls
                // setControlsEnabled(true).
                super.onPostExecute(newBitmap);
                return;
            }

            // Clear sliders
            sbSepia.setProgress(255);
            // Each reset fires its listener only if the value changes; those listeners rebuild the
            // filter and re-blur from the neutral values.
            sbBlur.setProgress(0);
            sbHue.setProgress(180);
            sbWarmth.setProgress(255);
            sbTint.setProgress(255);
            sbBrightness.setProgress(256);
            sbContrast.setProgress(200);
            sbSaturation.setProgress(100);

            // The preview is set here regardless of what the blur listener did.
            ivPreview.setImageBitmap(newBitmap);
            ivPreview.setImageMatrix(null);
            // The filter is cleared, because every slider is back at its neutral value.
            ivPreview.setColorFilter(null);

            // Fades the preview in over 500 ms; the controls are enabled only when the fade ends.
            final ObjectAnimator a = ObjectAnimator.ofFloat(ivPreview, View.ALPHA, 0.0f, 1.0f);
            a.setDuration(500);
            a.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setControlsEnabled(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            a.start();

            super.onPostExecute(newBitmap);
        }

        protected final void onPreExecute() {
            // The progress dialog is shown on the UI thread before the background work starts.
            progressDialog = new CustomProgressDlg(ToolsActivity.this);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    // Save photo and go to the next activity.
    final class SaveGoTask extends AsyncTask {
        CustomProgressDlg progressDialog;

        @Override
        protected final Object doInBackground(Object params[]) {
            // With nothing loaded the task returns false, and onPostExecute then skips the
            // navigation.
            if (null == mCurrentBitmap) {
                return false;
            }

            // Blur
            Bitmap blurBmp = getBlurBitmap();

            // The current bitmap (size may be different to the original photo size)
            Bitmap dstBitmap = Bitmap.createBitmap(blurBmp.getWidth(), blurBmp.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing the blurred image onto a new ARGB_8888 canvas through the filtered Paint
            // burns the preview's color filter into real pixels.
            Canvas canvas = new Canvas(dstBitmap);

            // Apply color filter
            setCurrentColorFilter();

            // The filter was rebuilt just before this, so the saved image matches the current
            // slider values.
            Paint paint = new Paint();
            paint.setColorFilter(currentColorFilter);

            // for export
            canvas.drawBitmap(blurBmp, 0, 0, paint);

            // Save bytes of the current image to a file.
            byte[] bytes = ManagerFile.bitmapToBytes(dstBitmap);

            // The task's result is whether the bytes were written.
            boolean success = ManagerFile.writeBytesToFile(ToolsActivity.this, "tools.bitmapbytes", bytes);

            return success;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Both returns in doInBackground give a boolean, which arrives here boxed.
            Boolean success = (Boolean) result;

            if (null != progressDialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (success) {
                // This activity is not finished here, so it stays below the new one on the back
                // stack.
                Intent newActivity = new Intent(ToolsActivity.this, StraightenActivity.class);
                startActivity(newActivity);
            }

            super.onPostExecute(success);
        }

        protected final void onPreExecute() {
            // The progress dialog is shown on the UI thread before the save work starts.
            progressDialog = new CustomProgressDlg(ToolsActivity.this);
            progressDialog.show();

            super.onPreExecute();
        }
    }
}

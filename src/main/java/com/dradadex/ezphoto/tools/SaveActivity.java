/*
 * Lets the user place a background and a border behind a loaded image, then saves the composite as
 * a PNG. onCreate wires the views and the background list, and LoadBitmapTask decodes the working
 * bitmap off the UI thread and fades it in. Only after that fade do the back and done buttons
 * accept taps. Background choices arrive through setBackground or, for the gallery entry, through
 * chained results in onActivityResult that leave the picture in mBackBitmap and set
 * currentPosition to 2. SavePng reads currentPosition, mBackBitmap, currentBitmap and
 * currentBorder to compose and write the file, then a confirm dialog decides whether the file is
 * kept, shared or deleted.
 */
package com.dradadex.ezphoto.tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;

import com.dradadex.ezphoto.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;

public class SaveActivity extends Activity {

    ArrayList<BackgroundData> listData = new ArrayList<>();
    BgAdapter bgAdapter;
    HListView hListViewBk;

    EraserImageView eraserView;
    ImageView ivBack;
    ImageView ivBorder;
    /**
     * -1 means no background was chosen, so saveImage draws none; 2 means the background lives in
     * mBackBitmap rather than in a drawable resource.
     */
    int currentPosition = -1;
    /**
     * Set by LoadBitmapTask.onPostExecute; its width, height and config fix the size and format of
     * the saved PNG.
     */
    Bitmap currentBitmap;

    SeekBar sbOffset;
    /**
     * Mirrors the seek bar progress; 0 means saveImage draws no border.
     */
    int currentBorder = 0;


    Button buttonBack;
    ConfirmSaveAsDlg mSaveDlg;
    ImageView buttonDone;
    String m_strResultImage;

    private AdView mAdView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);


        buttonBack = findViewById(R.id.saveTitleAndBackButton);
        buttonDone = findViewById(R.id.saveDoneButton);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveActivity.this.finish();
                SaveActivity.this.overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
            }
        });
        // Both buttons start unclickable and are enabled only in the fade-in animation's end
        // callback, so neither back nor save can run before currentBitmap is set.
        buttonBack.setClickable(false);

        buttonDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new task is created per tap because an AsyncTask instance can be executed only
                // once.
                new SavePng().execute();
            }
        });
        buttonDone.setClickable(false);

        eraserView = findViewById(R.id.saveImageView);
        eraserView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent m) {

                // The boolean from the eraser view decides whether this view keeps receiving the
                // rest of the gesture.
                return eraserView.handleTouchEvent(m);
            }
        });
        ivBack = findViewById(R.id.ivBack);
        ivBorder = findViewById(R.id.ivBorder);

        hListViewBk = findViewById(R.id.listViewBk);
        // Index order matters: onActivityResult and saveImage treat position 2 as the gallery
        // entry, so inserting or reordering entries shifts that meaning.
        listData.add(new BackgroundData(getResources().getString(R.string.none), R.drawable.img_none, R.drawable.bg_none));
        listData.add(new BackgroundData(getResources().getString(R.string.white), R.drawable.img_white, R.drawable.bg_white));
        listData.add(new BackgroundData(getResources().getString(R.string.gallery), R.drawable.ic_gallery, R.drawable.ic_gallery));
        listData.add(new BackgroundData(getResources().getString(R.string.bg1), R.drawable.img_bg1, R.drawable.bg_bg01));
        listData.add(new BackgroundData(getResources().getString(R.string.bg2), R.drawable.img_bg2, R.drawable.bg_bg02));
        listData.add(new BackgroundData(getResources().getString(R.string.bg3), R.drawable.img_bg3, R.drawable.bg_bg03));
        listData.add(new BackgroundData(getResources().getString(R.string.bg4), R.drawable.img_bg4, R.drawable.bg_bg04));
        listData.add(new BackgroundData(getResources().getString(R.string.bg5), R.drawable.img_bg5, R.drawable.bg_bg05));
        listData.add(new BackgroundData(getResources().getString(R.string.bg6), R.drawable.img_bg6, R.drawable.bg_bg06));
        listData.add(new BackgroundData(getResources().getString(R.string.bg7), R.drawable.img_bg7, R.drawable.bg_bg07));
        listData.add(new BackgroundData(getResources().getString(R.string.bg8), R.drawable.img_bg8, R.drawable.bg_bg08));
        listData.add(new BackgroundData(getResources().getString(R.string.bg9), R.drawable.img_bg9, R.drawable.bg_bg09));
        listData.add(new BackgroundData(getResources().getString(R.string.bg10), R.drawable.img_bg10, R.drawable.bg_bg10));

        bgAdapter = new BgAdapter(this, listData);
        hListViewBk.setAdapter(bgAdapter);
        // This only marks the first entry in the adapter; currentPosition stays -1, so nothing is
        // drawn behind the image until setBackground runs.
        bgAdapter.setSelectPos(0);


        sbOffset = findViewById(R.id.backOffsetSeekBar);
        sbOffset.setProgress(0);
        sbOffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is kept for saveImage and also pushed to the eraser view so the
                // preview matches the saved border.
                currentBorder = progress;
                eraserView.setBorder(currentBorder);
                eraserView.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // onPostExecute runs on the UI thread only after onCreate returns, so the two flags below
        // are already set when setBitmap is called.
        new LoadBitmapTask().execute();

        eraserView.zoomFlag = false;
        eraserView.maskFlag = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void refreshGallery(File imgFile) {
        Uri imgUri = Uri.fromFile(imgFile);
        // Sends the scan broadcast ten times for the same file URI; each sendBroadcast call is
        // independent.
        for(int index = 0; index < 10; index++) {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri));
        }
    }
    private static final int TAKE_PICTURE = 1;
    private Uri imageUri;

    /**
     * Request code 2 returns from the gallery chooser, 1 from BackgroundActivity, and 121 carries
     * a directory choice for the open save dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case 1:
                if(resultCode == RESULT_OK)
                {
                    PLsApplication app = PLsApplication.getInstance();
                    ivBack.setImageBitmap(app.paramBitmap);

                    // A new bitmap is made each time at ivBack's current size, and the whole
                    // picture is stretched into it; for example a 2000x1500 picture with a
                    // 1080x810 ivBack becomes 1080x810. ivBack must be laid out, since a zero
                    // width or height makes createBitmap throw.
                    mBackBitmap = Bitmap.createBitmap(ivBack.getWidth(), ivBack.getHeight(), app.paramBitmap.getConfig());
                    Canvas canvas = new Canvas(mBackBitmap);
                    Rect src = new Rect(0, 0, app.paramBitmap.getWidth(), app.paramBitmap.getHeight());
                    Rect dst = new Rect(0, 0, ivBack.getWidth(), ivBack.getHeight());
                    canvas.drawBitmap(app.paramBitmap, src, dst, null);

                    ivBack.setImageBitmap(mBackBitmap);

                    // Marks the gallery background so saveImage scales mBackBitmap instead of
                    // decoding a resource.
                    currentPosition = 2;
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    if(selectedImage != null) {
                        // ivBack is moved and sized to the eraser view's image rectangle, so the
                        // background covers the same area as the foreground image.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBack.getLayoutParams();
                        params.topMargin = eraserView.imageRect.top;
                        params.leftMargin = eraserView.imageRect.left;
                        params.width = eraserView.imageRect.right - eraserView.imageRect.left;
                        params.height = eraserView.imageRect.bottom - eraserView.imageRect.top;
                        ivBack.setLayoutParams(params);

                        // The picked URI and the rectangle edges go to BackgroundActivity; its
                        // result comes back under request code 1, handled in the case above.
                        Intent intent = new Intent(SaveActivity.this, BackgroundActivity.class);
                        intent.putExtra("uri", selectedImage.toString());
                        intent.putExtra("left", eraserView.imageRect.left);
                        intent.putExtra("top", eraserView.imageRect.top);
                        intent.putExtra("right", eraserView.imageRect.right);
                        intent.putExtra("bottom", eraserView.imageRect.bottom);
                        
                        startActivityForResult(intent, 1);
                    }
                }
                break;
            case 121:
                // This checks the literal result code 1, not RESULT_OK. The trailing slash is
                // appended before the path goes to the dialog.
                if (resultCode == 1) {
                    String outputDir = data.getStringExtra("selected_dir") + "/";
                    mSaveDlg.changeDirectory(outputDir);
                }
                break;
        }
    }

    Bitmap mBackBitmap = null;
    /**
     * Callers pass an index into listData. On API 21 and lower, the chosen resource is decoded and
     * stretched into mBackBitmap, which is created once at ivBack's size and reused, so later
     * choices repaint the same bitmap. On newer APIs the ImageView is given the resource id and
     * scales it itself.
     */
    public void setBackground(int position) {
        currentPosition = position;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap mFromBitmap = BitmapFactory.decodeResource(getResources(), listData.get(currentPosition).getImg());
            if(mBackBitmap == null) {
                mBackBitmap = Bitmap.createBitmap(ivBack.getWidth(), ivBack.getHeight(), mFromBitmap.getConfig());
            }
            Canvas canvas = new Canvas(mBackBitmap);
            Rect src = new Rect(0, 0, mFromBitmap.getWidth(), mFromBitmap.getHeight());
            Rect dst = new Rect(0, 0, ivBack.getWidth(), ivBack.getHeight());
            canvas.drawBitmap(mFromBitmap, src, dst, null);

            ivBack.setImageBitmap(mBackBitmap);
        } else {
            ivBack.setImageResource(listData.get(currentPosition).getImg());
        }
    }

    /**
     * The chooser result comes back under request code 2 in onActivityResult.
     */
    public void gotoGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, null), 2);
    }

    /**
     * Holds a label and two drawable ids per list entry; only img is read in this class, both for
     * the preview and at save time.
     */
    public class BackgroundData {
        private String name;
        private int listImg;
        private int img;

        public BackgroundData(String name, int listImg, int img) {
            this.name = name;
            this.listImg = listImg;
            this.img = img;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getListImg() {
            return listImg;
        }

        public void setListImg(int listImg) {
            this.listImg = listImg;
        }

        public int getImg() {
            return img;
        }

        public void setImg(int img) {
            this.img = img;
        }
    }

    /**
     * Builds the final PNG off the UI thread. It returns the absolute file path, or null when an
     * exception stops the build or the write, and in that case no confirm dialog is shown.
     */
    final class SavePng extends AsyncTask {
        /**
         * Created and shown in onPreExecute, and dismissed in onPostExecute whatever saveImage
         * returned.
         */
        CustomProgressDlg progressDlg;

        private String saveImage() {
            String file_path = null;
            try {
                // The output folder sits under the public Pictures directory; mkdirs simply
                // returns false when the folder already exists.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/" + getResources().getText(R.string.save_directory));
                dir.mkdirs();
                // The name is the current time in milliseconds plus ".png", so saves made at
                // different moments get distinct files.
                String fileName = System.currentTimeMillis() + ".png";
                File outFile = new File(dir, fileName);

                // The canvas has the size of currentBitmap, and layers are drawn in order
                // background, image, border, so each layer covers the one before it.
                Bitmap bitmapForSave = Bitmap.createBitmap(currentBitmap.getWidth(), currentBitmap.getHeight(), currentBitmap.getConfig());
                Canvas canvas = new Canvas(bitmapForSave);

                // With -1, no background layer is drawn, which keeps transparent areas of
                // currentBitmap transparent in the PNG.
                if(currentPosition != -1) {
                    if (currentPosition != 2) {
                        // For any position other than 2, the entry's resource is decoded and
                        // stretched to the image size; for example position 1 fills the whole
                        // canvas with the white resource.
                        Bitmap mFromBitmap = BitmapFactory.decodeResource(getResources(), listData.get(currentPosition).getImg());
                        Rect originalRect = new Rect(0, 0, mFromBitmap.getWidth(), mFromBitmap.getHeight());
                        Rect targetRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                        canvas.drawBitmap(mFromBitmap, originalRect, targetRect, null);
                    } else {
                        // mBackBitmap is sized to ivBack, so it is scaled here to currentBitmap's
                        // width and height.
                        Rect src = new Rect(0, 0, mBackBitmap.getWidth(), mBackBitmap.getHeight());
                        Rect dst = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                        canvas.drawBitmap(mBackBitmap, src, dst, null);
                    }
                }

                // The foreground is drawn unscaled at the origin, over the background.
                canvas.drawBitmap(currentBitmap, 0, 0, null);

                if(currentBorder != 0) {
                    int border_resource = R.drawable.border_white_10;
                    // Progress 2 selects the gray border. Any nonzero value other than 1 to 3
                    // keeps the initial white_10 choice.
                    switch (currentBorder) {
                        case 1:
                            border_resource = R.drawable.border_white_10;
                            break;
                        case 2:
                            border_resource = R.drawable.border_gray;
                            break;
                        case 3:
                            border_resource = R.drawable.border_black;
                            break;
                    }
                    Drawable drawable = getResources().getDrawable(border_resource);
                    // The border drawable is stretched over the full canvas, so it frames the
                    // edges of the saved image.
                    drawable.setBounds(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
                    drawable.draw(canvas);
                }

                // file_path is assigned only after compress and flush return, so a throw on the
                // way leaves it null.
                try (CustomFileOutputStream customOutputStream = new CustomFileOutputStream(outFile)) {
                    bitmapForSave.compress(Bitmap.CompressFormat.PNG, 100, customOutputStream);
                    customOutputStream.flush();
                    customOutputStream.close();
                    file_path = outFile.getAbsolutePath();
                } catch (Exception e) {
                    // On a write failure, a MediaStore row is inserted with the intended name,
                    // type and path, but file_path stays null, so the task reports no result.
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, outFile.getName());
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, outFile.getName());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } catch (Exception e) {

            }


            // Only successful saves bump the counter stored under this preference key; apply
            // writes it asynchronously.
            if (file_path != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SaveActivity.this);
                int count = sharedPreferences.getInt("KEY_OF_RATING_EVENT_COUNT", 0);
                count += 1;

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("KEY_OF_RATING_EVENT_COUNT", count);
                editor.apply();
            }

            return file_path;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return saveImage();
        }

        @Override
        protected final void onPostExecute(Object saveResult) {
            // The result is null when saveImage failed, and then no dialog is shown.
            m_strResultImage = (String) saveResult;
            if(progressDlg != null && progressDlg.isShowing())
                progressDlg.dismiss();

            if(m_strResultImage != null) {
                mSaveDlg = new ConfirmSaveAsDlg(SaveActivity.this, m_strResultImage);
                // The dialog's state at dismissal decides the file's fate: it is kept and scanned,
                // then either finishes the flow or opens a share chooser, or it is deleted.
                mSaveDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        ConfirmSaveAsDlg confirmSaveAsDlg = (ConfirmSaveAsDlg) dialogInterface;
                        if (confirmSaveAsDlg.m_bResult == true) {
                            refreshGallery(new File(confirmSaveAsDlg.imgPath));
                            // Result 0 broadcasts the custom finish action and closes this
                            // activity. Any other result shares the file and leaves the activity
                            // open.
                            if (confirmSaveAsDlg.result == 0) {
                                Intent intent = new Intent();
                                intent.setAction("com.dradadex.ezphoto.allfinish");
                                sendBroadcast(intent);
                                SaveActivity.this.finish();
                            } else {
                                Intent gIntent = new Intent();
                                gIntent.setAction(Intent.ACTION_SEND);
                                gIntent.setType("image/png");
                                // The content URI uses the authority package name plus
                                // ".provider", which must match a FileProvider declared for that
                                // authority or getUriForFile throws.
                                gIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SaveActivity.this, getApplicationContext().getPackageName() + ".provider", new File(confirmSaveAsDlg.imgPath)));
                                startActivity(Intent.createChooser(gIntent, getResources().getString(R.string.share)));
                            }
                        } else {
                            // A declined save removes the file that was already written to disk.
                            new File(confirmSaveAsDlg.imgPath).delete();
                        }

                        // The field is cleared so the next save builds a new dialog. The directory
                        // result (code 121) is delivered to the dialog only while this field is
                        // set.
                        mSaveDlg = null;
                    }
                });

                mSaveDlg.show();
            }

            super.onPostExecute(m_strResultImage);
        }

        // can use UI thread here
        @Override
        protected final void onPreExecute() {
            progressDlg = new CustomProgressDlg(SaveActivity.this);
            progressDlg.show();
            super.onPreExecute();
        }
    }

    final class LoadBitmapTask extends AsyncTask {
        CustomProgressDlg progressDlg;

        private Bitmap loadBitmap() {

            // The elapsed time is measured so the progress dialog stays up for at least 500 ms.
            long startTime = System.currentTimeMillis();

            byte[] bitmapBytes = ManagerFile.readBytesFromFile(SaveActivity.this, "feather.bitmapbytes");
            Bitmap bitmap = ManagerFile.decodeBitmapFromBytes(bitmapBytes);

            long consumTime = System.currentTimeMillis() - startTime;
            // For example, a 120 ms load sleeps a further 380 ms; a load of 500 ms or more does
            // not wait.
            if(consumTime < 500) {
                try {
                    Thread.sleep(500 - consumTime);
                } catch (InterruptedException e) {

                }
            }
            return bitmap;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return loadBitmap();
        }

        @Override
        protected final void onPostExecute(Object bitmap) {
            // Assigned even when null, so currentBitmap always reflects the load outcome.
            currentBitmap = (Bitmap)bitmap;

            if(progressDlg != null && progressDlg.isShowing())
                progressDlg.dismiss();

            // A failed load finishes the activity instead of showing an empty editor.
            if(bitmap != null && eraserView != null) {
                eraserView.setBitmap(currentBitmap);
                eraserView.invalidate();

                // Fades the view from transparent to opaque over 500 ms.
                ObjectAnimator anim = ObjectAnimator.ofFloat(eraserView, View.ALPHA, 0f, 1f);
                anim.setDuration(500);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The buttons become clickable only in the end callback, which gates save
                        // and back on a finished load.
                        if(buttonBack != null) {
                            buttonBack.setClickable(true);
                        }
                        if(buttonDone != null) {
                            buttonDone.setClickable(true);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            } else {
                SaveActivity.this.finish();
            }

            super.onPostExecute(bitmap);
        }

        // can use UI thread here
        @Override
        protected final void onPreExecute() {
            progressDlg = new CustomProgressDlg(SaveActivity.this);
            progressDlg.show();
            super.onPreExecute();
        }
    }

    private void setAdmobAds() {
        // MobileAds is initialized with the app id from resources before the banner request is
        // built.
        MobileAds.initialize(this, getResources().getString(R.string.banner_ad_app_id));

        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner is made visible only once an ad has actually loaded.
                mAdView.setVisibility(View.VISIBLE);
            }
        });
    }
}

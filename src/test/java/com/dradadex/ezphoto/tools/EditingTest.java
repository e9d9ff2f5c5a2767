/*
 * Drives the photo tools under Robolectric with native drawing and AsyncTasks run inline. Tests
 * write small images with known colours to the app cache and open ToolsActivity,
 * StraightenActivity or CropActivity on them. They press buttons, move sliders, and read back
 * either the preview's bitmap or the byte file Done writes. Screens hand their image on through
 * named files (tools, straighten and feather, each with the bitmapbytes suffix). A test can
 * therefore start a later screen by writing that file itself. After each click the main looper is
 * idled so posted results land before the checks.
 */
package com.dradadex.ezphoto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradadex.ezphoto.R;
import com.dradadex.ezphoto.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingTest {
    @Before
    public void setUp() {
        // Must run before any activity starts, so every task the screens start runs on the test
        // thread.
        Screens.runTasksInline();
    }

    /** A 4x2 photo, blue but for a red top-left pixel, so every turn shows where it went. */
    private static Uri markedPhoto() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "marked.png");
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // PNG is lossless, so the one red pixel keeps its exact colour and position; the rotation
        // test tracks it.
        bitmap.setPixel(0, 0, Color.RED);
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return Uri.fromFile(file);
    }

    private static Uri photo(String name, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
        // A file Uri is what ToolsActivity reads from its intent data.
        return Uri.fromFile(Screens.image(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), w, h, color, format));
    }

    /** ToolsActivity opened from home with the photo; it loads once its window has focus. */
    private static ToolsActivity openTools(Uri photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsActivity.class).setData(photo);
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, intent).setup().visible().windowFocusChanged(true).get();
        // Idling lets the inline task's result, which lands on the next idle, reach the activity
        // before the caller checks the preview or bitmap.
        Screens.idle(600);
        return tools;
    }

    private static Bitmap preview(ImageView view) {
        // The cast expects a BitmapDrawable in the view; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static Bitmap saved(Activity activity, String name) {
        // Reads the named file from the activity's own storage and decodes it; this is the same
        // file the next screen loads.
        return ManagerFile.decodeBitmapFromBytes(ManagerFile.readBytesFromFile(activity, name));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // A zero-length idle runs only what is already due, such as results posted by the click.
        Screens.idle(0);
    }

    /** Done in ToolsActivity; returns the pixel the next screen gets at (x, y). */
    private static int doneAndRead(ToolsActivity tools, int x, int y) {
        // Done writes the current, already filtered bitmap to the file before leaving, so the
        // pixel read shows exactly what is handed on.
        click(tools.ivDone, R.id.toolDoneButton);
        return saved(tools, "tools.bitmapbytes").getPixel(x, y);
    }

    @Test
    public void photoGoesThroughToolsStraightenAndCropToSave() throws Exception {
        ToolsActivity tools = openTools(photo("photo.png", 100, 50, Color.RED, Bitmap.CompressFormat.PNG));
        // A 100-wide photo keeps its width in the preview, so small images are not scaled down on
        // load.
        assertEquals(100, preview(tools.ivPreview).getWidth());
        assertTrue(tools.ivDone.isEnabled());
        click(tools.ivDone, R.id.toolDoneButton);
        // follow builds StraightenActivity from the intent ToolsActivity just sent.
        StraightenActivity straighten = Screens.<StraightenActivity>follow(tools).get();
        Screens.idle(0);
        assertEquals(100, preview(straighten.ivPreview).getWidth());

        // Progress 45 is the no-turn position: the straighten test below shows 45 + 30 giving 30
        // degrees. The image therefore reaches crop unturned.
        straighten.sbAngle.setProgress(45);
        click(straighten.ivDone, R.id.straightenDoneButton);
        CropActivity crop = Screens.<CropActivity>follow(straighten).get();
        Screens.idle(0);
        click(crop.getWindow().getDecorView(), R.id.cropSizeButton);
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.editWidth)).setText("200");
        ((EditText) size.findViewById(R.id.editHeight)).setText("100");
        // The size dialog asks for a 200x100 result, a 2:1 frame.
        click(size.getWindow().getDecorView(), R.id.btnOk);
        Screens.idle(0);
        // The crop view keeps the asked 2:1 ratio, allowing one pixel of rounding.
        assertEquals(2 * crop.cropView.getHeight(), crop.cropView.getWidth(), 1);
        // These four checks keep the crop view inside the frame's padded area on every side.
        assertTrue(crop.cropView.getLeft() >= crop.cropFrame.getPaddingLeft());
        assertTrue(crop.cropView.getTop() >= crop.cropFrame.getPaddingTop());
        assertTrue(crop.cropView.getRight() <= crop.cropFrame.getWidth() - crop.cropFrame.getPaddingRight());
        assertTrue(crop.cropView.getBottom() <= crop.cropFrame.getHeight() - crop.cropFrame.getPaddingBottom());
        click(crop.getWindow().getDecorView(), R.id.cropDoneButton);

        // The crop output has the asked size, 200x100. A 100x50 red image with no turn covers its
        // centre pixel (100, 50).
        Bitmap framed = saved(crop, "feather.bitmapbytes");
        assertEquals(200, framed.getWidth());
        assertEquals(100, framed.getHeight());
        assertEquals(Color.RED, framed.getPixel(100, 50));
        SaveActivity save = Screens.<SaveActivity>follow(crop).get();
        // SaveActivity loads feather.bitmapbytes through an inline task, so it needs the same idle
        // as ToolsActivity.
        Screens.idle(600);
        assertEquals(200, save.currentBitmap.getWidth());
    }

    @Test
    public void rotateMirrorAndFlipMovePixels() throws Exception {
        ToolsActivity tools = openTools(markedPhoto());
        // Rotating right turns 4x2 into 2x4. The red pixel at (0, 0) moves to (2 - 1 - 0, 0) = (1,
        // 0).
        click(tools.btnRotateRight, R.id.toolRotateRightButton);
        assertEquals(2, tools.mCurrentBitmap.getWidth());
        assertEquals(Color.RED, tools.mCurrentBitmap.getPixel(1, 0));
        // Mirroring flips left and right across the 2-wide image: (1, 0) becomes (0, 0).
        click(tools.btnMirror, R.id.toolMirrorButton);
        assertEquals(Color.RED, tools.mCurrentBitmap.getPixel(0, 0));
        // Flipping turns top to bottom across the 4 rows: (0, 0) becomes (0, 3). Done must write
        // the same pixel.
        click(tools.btnFlip, R.id.toolFlipButton);
        assertEquals(Color.RED, tools.mCurrentBitmap.getPixel(0, 3));
        assertEquals(Color.RED, doneAndRead(tools, 0, 3));
    }

    @Test
    public void colourSlidersFilterWhatDoneWritesAndResetsUndoThem() throws Exception {
        int original = Color.rgb(160, 100, 60);
        ToolsActivity tools = openTools(photo("brown.png", 8, 8, original, Bitmap.CompressFormat.PNG));
        View colors = tools.findViewById(R.id.liColor);
        View screen = tools.getWindow().getDecorView();
        click(tools.radioBtnColor, R.id.toolColorButton);
        assertEquals(View.VISIBLE, colors.getVisibility());
        // Opening the colour panel with every slider at its start leaves rgb(160, 100, 60)
        // unchanged in what Done writes.
        assertEquals(original, doneAndRead(tools, 4, 4));

        tools.sbSepia.setProgress(510);
        int sepia = doneAndRead(tools, 4, 4);
        // Full sepia darkens red below 160 and orders the channels red > green > blue.
        assertTrue(Color.red(sepia) < 160 && Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
        tools.sbSepia.setProgress(0);
        // Sepia at 0 yields pure red, not the original colour, so the bar's reset position is what
        // undoes it.
        assertEquals(Color.rgb(255, 0, 0), doneAndRead(tools, 4, 4));
        click(screen, R.id.sepiaResetButton);
        assertEquals(255, tools.sbSepia.getProgress());

        // Full warmth raises red above 160, leaves green at 100 exactly and lowers blue below 60.
        tools.sbWarmth.setProgress(510);
        int warm = doneAndRead(tools, 4, 4);
        assertTrue(Color.red(warm) > 160 && Color.green(warm) == 100 && Color.blue(warm) < 60);
        click(screen, R.id.warmthResetButton);
        // Tint at 0 moves the colour toward green: red and blue drop, green rises.
        tools.sbTint.setProgress(0);
        int tint = doneAndRead(tools, 4, 4);
        assertTrue(Color.red(tint) < 160 && Color.green(tint) > 100 && Color.blue(tint) < 60);
        click(screen, R.id.tintResetButton);

        // Each pair is a reset button and the progress it must restore, indexed like bars below.
        int[][] resets = {{R.id.hueResetButton, 180}, {R.id.brightnessResetButton, 256},
                {R.id.contrastResetButton, 200}, {R.id.saturationResetButton, 100}};
        SeekBar[] bars = {tools.sbHue, tools.sbBrightness, tools.sbContrast, tools.sbSaturation};
        for (int i = 0; i < bars.length; i++) {
            // Each bar alone is pushed to 0 and must change the pixel; its reset then restores it
            // before the next bar, so one slider's change never hides another's.
            bars[i].setProgress(0);
            assertNotEquals(original, doneAndRead(tools, 4, 4));
            click(screen, resets[i][0]);
            assertEquals(resets[i][1], bars[i].getProgress());
        }
        // Once every slider is reset, Done writes the original colour again, so no slider leaves a
        // trace.
        assertEquals(original, doneAndRead(tools, 4, 4));

        click(tools.btnRotateRight, R.id.toolRotateRightButton);
        // Choosing another tool hides the colour panel.
        assertEquals(View.GONE, colors.getVisibility());
    }

    @Test
    public void blurSoftensAnEdgeAndKeepsAFlatArea() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "halves.png");
        Bitmap halves = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        // Left half (x below 30) red, right half blue: one sharp vertical edge between x = 29 and
        // 30.
        for (int x = 30; x < 60; x++) for (int y = 0; y < 20; y++) halves.setPixel(x, y, Color.BLUE);
        try (FileOutputStream os = new FileOutputStream(file)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ToolsActivity tools = openTools(Uri.fromFile(file));
        tools.sbBlur.setProgress(10);
        Bitmap blurred = preview(tools.ivPreview);
        // Blur mixes across the edge both ways: x = 29 gains blue and x = 30 gains red.
        assertTrue(Color.blue(blurred.getPixel(29, 10)) > 0);
        assertTrue(Color.red(blurred.getPixel(30, 10)) > 0);
        // x = 2 lies far from the colour edge but near the image border, so its exact red shows
        // neither side adds another colour there.
        assertEquals(Color.RED, blurred.getPixel(2, 10));
        // Done writes the blurred bitmap, not the sharp one.
        assertEquals(blurred.getPixel(29, 10), doneAndRead(tools, 29, 10));
        click(tools.getWindow().getDecorView(), R.id.blurResetButton);
        // Resetting blur brings back the sharp edge in the preview.
        assertEquals(Color.RED, preview(tools.ivPreview).getPixel(29, 10));

        tools.sbBlur.setProgress(10);
        // Blur survives rotation. The 60x20 image turns to 20x60, so (29, 10) moves to (20 - 1 -
        // 10, 29) = (9, 29), which must still hold blue.
        click(tools.btnRotateRight, R.id.toolRotateRightButton);
        assertTrue(Color.blue(preview(tools.ivPreview).getPixel(9, 29)) > 0);
    }

    @Test
    public void exifTurnAndDecodeCap() throws Exception {
        Uri jpeg = photo("turned.jpg", 40, 20, Color.GREEN, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // Writes the 90-degree orientation tag into the JPEG itself.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, BitmapFile.getExifRotation(jpeg.getPath()));
        ToolsActivity tools = openTools(jpeg);
        // Loading applies the tag, so the 40x20 picture arrives turned as 20x40.
        assertEquals(20, tools.mCurrentBitmap.getWidth());
        assertEquals(40, tools.mCurrentBitmap.getHeight());

        Uri big = photo("big.png", 400, 300, Color.GREEN, Bitmap.CompressFormat.PNG);
        // The result is 100 wide, a quarter of 400. 100x75 = 7500 pixels fits the cap of 10000,
        // where 200x150 = 30000 would not.
        Bitmap capped = BitmapFile.decodeScaledBitmap(big.getPath(), 10000);
        assertEquals(100, capped.getWidth());
        // With a cap equal to the image's own 400x300 pixels, nothing is scaled. Dividing the byte
        // count by 4 bytes per ARGB_8888 pixel gives back 120000.
        assertEquals(400 * 300, BitmapFile.decodeScaledBitmap(big.getPath(), 400 * 300).getByteCount() / 4);
    }

    @Test
    public void unreadableFileShowsTheLoadErrorDialog() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        try (FileOutputStream os = new FileOutputStream(text)) {
            // Text bytes that no bitmap decoder accepts.
            os.write("not a picture".getBytes());
        }
        ToolsActivity tools = openTools(Uri.fromFile(text));
        assertNull(tools.mCurrentBitmap);
        // The newest dialog is the load error alert, recognised by its title string.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(tools.getString(R.string.dialog_load_error_title), shadowOf(error).getTitle().toString());
        // Confirming the error closes ToolsActivity.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertTrue(tools.isFinishing());

        // A path with no file behind it also ends in an alert dialog that is showing.
        openTools(Uri.fromFile(new File(text.getParentFile(), "gone.png")));
        Dialog gone = ShadowDialog.getLatestDialog();
        assertTrue(gone instanceof AlertDialog && gone.isShowing());
    }

    @Test
    public void changeImageLoadsTheNewOneAndBackCloses() throws Exception {
        ToolsActivity tools = openTools(markedPhoto());
        // The change button starts a chooser for a result with request code 2.
        click(tools.btnChange, R.id.toolChangeButton);
        ShadowActivity.IntentForResult chooser = shadowOf(tools).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        // Answering OK with a 30-wide picture makes ToolsActivity load it in place of the marked
        // photo.
        shadowOf(tools).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(photo("other.png", 30, 10, Color.GREEN, Bitmap.CompressFormat.PNG)));
        Screens.idle(600);
        assertEquals(30, tools.mCurrentBitmap.getWidth());
        click(tools.btnChange, R.id.toolChangeButton);
        // The second answer names a missing file. Drawing a frame afterwards makes any failure to
        // draw in that state throw here.
        shadowOf(tools).receiveResult(shadowOf(tools).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(tools.getCacheDir(), "gone.png"))));
        Screens.idle(600);
        Screens.frame(tools);

        // Back is sent straight to onKeyDown, which finishes the screen.
        tools.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tools.isFinishing());
    }

    /** StraightenActivity on a 100x50 red image, as ToolsActivity hands it on. */
    private static StraightenActivity openStraighten() {
        Bitmap red = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // StraightenActivity is built with no intent and reads its image from this file, so
        // writing it here skips going through ToolsActivity.
        ManagerFile.writeBytesToFile(RuntimeEnvironment.getApplication(), "tools.bitmapbytes", ManagerFile.bitmapToBytes(red));
        StraightenActivity straighten = Robolectric.buildActivity(StraightenActivity.class).setup().visible().get();
        Screens.idle(0);
        return straighten;
    }

    @Test
    public void straightenTurnsWithTransparentCorners() {
        StraightenActivity straighten = openStraighten();
        // Progress 75 is 30 degrees past the no-turn position 45; the preview view itself shows
        // the turn as its rotation.
        straighten.sbAngle.setProgress(45 + 30);
        assertEquals(30f, straighten.ivPreview.getRotation(), 0f);
        click(straighten.ivDone, R.id.straightenDoneButton);
        Bitmap turned = saved(straighten, "straighten.bitmapbytes");
        // A 100x50 image turned 30 degrees needs 100cos30 + 50sin30 = 86.6 + 25 = 111.6 wide and
        // 100sin30 + 50cos30 = 50 + 43.3 = 93.3 high. The checks allow one pixel of rounding.
        assertEquals(112, turned.getWidth(), 1);
        assertEquals(93, turned.getHeight(), 1);
        // The corner lies outside the turned rectangle and stays transparent; the centre lies
        // inside and is red.
        assertEquals(0, Color.alpha(turned.getPixel(0, 0)));
        assertEquals(Color.RED, turned.getPixel(turned.getWidth() / 2, turned.getHeight() / 2));

        click(straighten.getWindow().getDecorView(), R.id.angleResetButton);
        // The reset makes nAngle 0, so nAngle holds the angle itself, not the bar's 0-to-90
        // position.
        assertEquals(0, straighten.nAngle);
        click(straighten.btnBack, R.id.straightenTitleAndBackButton);
        assertTrue(straighten.isFinishing());
    }

    @Test
    public void cropToAPresetLeavesTransparentBands() throws Exception {
        StraightenActivity straighten = openStraighten();
        // Done with the bar untouched hands crop the 100x50 image unturned.
        click(straighten.ivDone, R.id.straightenDoneButton);
        CropActivity crop = Screens.<CropActivity>follow(straighten).get();
        Screens.idle(0);
        click(crop.getWindow().getDecorView(), R.id.cropPresetButton);
        VisaPassDlg presets = (VisaPassDlg) ShadowDialog.getLatestDialog();
        ExpandableListView list = presets.findViewById(R.id.expandableList);
        // The preset dialog lists three groups.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        Screens.idle(0);
        // With group 0 expanded, list index 0 is the group header, so index 1 is the group's first
        // preset.
        View first = list.getChildAt(1);
        assertEquals(crop.getString(R.string.visapass01_name), ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        first.performClick();
        Screens.idle(0);
        // Clicking a preset closes the dialog with m_bResult set.
        assertTrue(presets.m_bResult);
        click(crop.getWindow().getDecorView(), R.id.cropDoneButton);

        Bitmap framed = saved(crop, "feather.bitmapbytes");
        // The preset gives a 600x600 result. A 2:1 image in a square frame spans its full width,
        // so the band at y = 10 is transparent. Pixels at mid-height, even two from the left edge,
        // are red.
        assertEquals(600, framed.getWidth());
        assertEquals(600, framed.getHeight());
        assertEquals(0, Color.alpha(framed.getPixel(300, 10)));
        assertEquals(Color.RED, framed.getPixel(300, 300));
        assertEquals(Color.RED, framed.getPixel(2, 300));
    }
}

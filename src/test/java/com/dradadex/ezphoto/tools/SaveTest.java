/*
 * Tests SaveActivity fed as CropActivity feeds it, with storage laid out as on a device and
 * AsyncTasks run inline. Tests choose a background from the horizontal list or the gallery, or set
 * the border slider, then press Done. Done builds a PNG and shows ConfirmSaveAsDlg with its path.
 * The PNG is decoded and three pixels checked: a corner under the border, a point where the
 * background shows through, and the blue centre. The dialog's buttons keep the file and close the
 * flow, delete it, share it through FileProvider, or move it to another folder.
 */
package com.dradadex.ezphoto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradadex.ezphoto.R;
import com.dradadex.ezphoto.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
    /**
     * Built afresh before each test; tests that need a second instance build it themselves.
     */
    private SaveActivity save;

    /** CropActivity's output: 40x40, transparent but for a blue square in the middle. */
    @Before
    public void openFromCrop() {
        Screens.runTasksInline();
        // Puts Pictures inside the external storage root, so the default save path contains
        // /Pictures/PhotoTools/.
        Screens.deviceStorage();
        Bitmap cut = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so only the 20x20 square from 10 to 29
        // is painted.
        for (int x = 10; x < 30; x++) for (int y = 10; y < 30; y++) cut.setPixel(x, y, Color.BLUE);
        ManagerFile.writeBytesToFile(RuntimeEnvironment.getApplication(), "feather.bitmapbytes", ManagerFile.bitmapToBytes(cut));
        save = Robolectric.buildActivity(SaveActivity.class).setup().visible().get();
        Screens.idle(600);
    }

    private View row(int position) {
        // Rows are the children of hListViewBk's first child, so this reaches a row by its index
        // there.
        return ((ViewGroup) save.hListViewBk.getChildAt(0)).getChildAt(position);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        Screens.idle(0);
    }

    /** Done: the PNG is built and the confirm dialog shows it. */
    private ConfirmSaveAsDlg done() {
        click(save.buttonDone, R.id.saveDoneButton);
        assertTrue(save.mSaveDlg.isShowing());
        return save.mSaveDlg;
    }

    private static int[] corners(String path) {
        // (0, 0) lies where the border is drawn, (5, 5) in the transparent area where only the
        // background shows, and (20, 20) in the blue square.
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(40, png.getWidth());
        return new int[] {png.getPixel(0, 0), png.getPixel(5, 5), png.getPixel(20, 20)};
    }

    @Test
    public void presetBackgroundIsSavedUnderTheImageAndSaveClosesTheFlow() {
        // Built before saving so that the save closing the whole flow can be seen finishing
        // ToolsActivity too.
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        assertEquals(13, ((ViewGroup) save.hListViewBk.getChildAt(0)).getChildCount());
        click(row(3), R.id.liItem);
        // Picking row 3 colours its name 0xFFDE5025, while a row left unpicked keeps white text.
        assertEquals(0xFFDE5025, ((TextView) row(3).findViewById(R.id.tv_name)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) row(4).findViewById(R.id.tv_name)).getCurrentTextColor());
        assertNotNull(save.ivBack.getDrawable());

        ConfirmSaveAsDlg dlg = done();
        assertTrue(dlg.imgPath.contains("/Pictures/PhotoTools/"));
        assertEquals(dlg.imgPath, ((TextView) dlg.findViewById(R.id.tvMessage)).getText().toString());
        int[] px = corners(dlg.imgPath);
        // Row 3's background shows at (5, 5) as 0xFFE53935, under the untouched blue centre.
        assertEquals(0xFFE53935, px[1]);
        assertEquals(Color.BLUE, px[2]);

        // OK keeps the file. The first broadcast carries its file Uri, and no broadcast has the
        // MEDIA_SCANNER_FINISHED action.
        click(dlg.getWindow().getDecorView(), R.id.btnOk);
        assertTrue(new File(dlg.imgPath).exists());
        assertEquals(Uri.fromFile(new File(dlg.imgPath)), shadowOf(save).getBroadcastIntents().get(0).getData());
        for (Intent sent : shadowOf(save).getBroadcastIntents()) {
            assertNotEquals(Intent.ACTION_MEDIA_SCANNER_FINISHED, sent.getAction());
        }
        assertTrue(save.isFinishing());
        assertTrue(tools.isFinishing());
        // Saving counts one event under the rating preference key.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(save).getInt("KEY_OF_RATING_EVENT_COUNT", 0));
    }

    @Test
    public void eachBorderIsDrawnOverTheEdgesAndCancelDeletesTheFile() {
        // Expected colour at (0, 0) for border 0 to 3: transparent for 0, then white, grey and
        // black.
        int[] edges = {0, Color.WHITE, 0xFF808080, Color.BLACK};
        for (int border = 0; border <= 3; border++) {
            // The slider's progress is the border number the eraser view draws.
            save.sbOffset.setProgress(border);
            assertEquals(border, save.eraserView.getBorder());
            ConfirmSaveAsDlg dlg = done();
            int[] px = corners(dlg.imgPath);
            assertEquals(edges[border], px[0]);
            assertEquals(Color.BLUE, px[2]);
            // Cancel deletes the file, so each loop's Done makes a new one.
            click(dlg.getWindow().getDecorView(), R.id.btnCancel);
            assertFalse(new File(dlg.imgPath).exists());
        }
    }

    @Test
    public void galleryBackgroundRoundTrip() throws Exception {
        Screens.frame(save);
        // Row 2 opens a gallery chooser with request code 2.
        click(row(2), R.id.liItem);
        ShadowActivity.IntentForResult chooser = shadowOf(save).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        Uri green = Uri.fromFile(Screens.image(new File(save.getCacheDir(), "green.png"), 30, 90, Color.GREEN, Bitmap.CompressFormat.PNG));
        shadowOf(save).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(green));

        // The picked picture starts BackgroundActivity for request code 1. Its left and right
        // extras span the eraser view's image rectangle.
        ShadowActivity.IntentForResult pick = shadowOf(save).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(save.eraserView.imageRect.width(), pick.intent.getIntExtra("right", 0) - pick.intent.getIntExtra("left", 0));
        BackgroundActivity background = Robolectric.buildActivity(BackgroundActivity.class, pick.intent).setup().visible().get();
        // Done there returns RESULT_OK and leaves a bitmap as wide as that rectangle in
        // PLsApplication's paramBitmap.
        click(background.getWindow().getDecorView(), R.id.bgDoneButton);
        assertEquals(Activity.RESULT_OK, shadowOf(background).getResultCode());
        assertEquals(save.eraserView.imageRect.width(), PLsApplication.getInstance().paramBitmap.getWidth());
        // The result carries no intent. The green background therefore can't come through its
        // data; the test has already checked paramBitmap.
        shadowOf(save).receiveResult(pick.intent, Activity.RESULT_OK, null);
        Screens.idle(0);

        int[] px = corners(done().imgPath);
        assertEquals(Color.GREEN, px[1]);
        assertEquals(Color.BLUE, px[2]);

        // Built on the same intent, BackgroundActivity's back button answers RESULT_CANCELED.
        BackgroundActivity cancelled = Robolectric.buildActivity(BackgroundActivity.class, pick.intent).setup().get();
        click(cancelled.getWindow().getDecorView(), R.id.bgBackButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void noBackgroundLeavesTransparencyAndShareSendsTheFile() {
        ConfirmSaveAsDlg dlg = done();
        // With no background chosen, the area around the square stays transparent in the PNG.
        assertEquals(Color.TRANSPARENT, corners(dlg.imgPath)[1]);
        click(dlg.getWindow().getDecorView(), R.id.btnShare);
        // Share starts a chooser; the ACTION_SEND intent sits inside its EXTRA_INTENT.
        Intent share = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri from the app's FileProvider authority whose path ends in the
        // saved file's name; sharing leaves the screen open.
        assertEquals("com.dradadex.ezphoto.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(new File(dlg.imgPath).getName()));
        assertFalse(save.isFinishing());
    }

    @Test
    public void changeFolderMovesTheSavedFile() throws Exception {
        ConfirmSaveAsDlg dlg = done();
        String first = dlg.imgPath;
        click(dlg.getWindow().getDecorView(), R.id.btnChangeFolder);
        FolderChooserActivity chooser = Screens.<FolderChooserActivity>follow(save).get();
        ListView folders = chooser.findViewById(R.id.folderList);
        // The index of Pictures in the starting listing. After Up returns to that same folder, the
        // index still points at Pictures, so OK picks it.
        int pictures = chooser.folders.indexOf(new File(chooser.currentDir, "Pictures"));
        folders.performItemClick(folders.getChildAt(pictures), pictures, 0);
        assertEquals("Pictures", chooser.currentDir.getName());
        click(chooser.getWindow().getDecorView(), R.id.btnUp);
        folders.performItemClick(folders.getChildAt(pictures), pictures, 0);
        click(chooser.getWindow().getDecorView(), R.id.btnOk);
        // The chooser answers result code 1 with the chosen folder's absolute path in
        // selected_dir.
        assertEquals(1, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(chooser.currentDir.getAbsolutePath(), result.getStringExtra("selected_dir"));

        // The result is fed straight to SaveActivity under request code 121. The file moves into
        // the chosen folder with its name kept, and the dialog's path and message follow it.
        save.onActivityResult(121, 1, result);
        assertEquals(new File(chooser.currentDir, new File(first).getName()).getAbsolutePath(), dlg.imgPath);
        assertTrue(new File(dlg.imgPath).exists());
        assertFalse(new File(first).exists());
        assertEquals(dlg.imgPath, ((TextView) dlg.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void missingImageClosesTheScreen() {
        // Without the feather file, a new SaveActivity has no image and finishes itself once its
        // load has run.
        ManagerFile.deleteFile(save, "feather.bitmapbytes");
        SaveActivity empty = Robolectric.buildActivity(SaveActivity.class).setup().get();
        Screens.idle(600);
        assertTrue(empty.isFinishing());
    }
}

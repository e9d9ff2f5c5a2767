/*
 * Robolectric tests of the home screen. Each test starts MainActivity fresh through openHome,
 * presses one button and checks what is then started, requested or shown. Answers from other
 * screens are fed back by hand through receiveResult or onRequestPermissionsResult. Robolectric's
 * records of started activities, broadcasts, dialogs and toasts are then read. Tests that call
 * grant get past the permission checks; the one that skips it sees the requests instead. Tests
 * that depend on storage size the free space from the display metrics through neededKiloBytes.
 */
package com.dradadex.ezphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.dradadex.ezphoto.View.ImageConfirmDialog;
import com.dradadex.ezphoto.View.ReadyToPrintDialog;
import com.dradadex.ezphoto.tools.ToolsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private MainActivity main;

    @Before
    public void openHome() {
        // Both Screens calls run before the activity is built, so whatever they set up is in place
        // when MainActivity goes through its setup.
        Screens.runTasksInline();
        Screens.deviceStorage();
        // setup() takes the activity through its launch lifecycle to resumed, so its buttons can
        // be clicked at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private void grant(String... permissions) {
        // Grants go to the shadow application. They must be made before the click whose permission
        // check they should satisfy.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private void click(int id) {
        // performClick runs the button's own listener. Screens.idle(0) follows so the assertions
        // see the state after that call.
        main.findViewById(id).performClick();
        Screens.idle(0);
    }

    @Test
    public void cameraPhotoIsConfirmedThenEdited() {
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.btn_Camera);
        // getNextStartedActivityForResult takes the entry off Robolectric's record, so a later
        // read sees only what was started after it.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is expected under the app's provider authority, inside a PhotoTools
        // folder under Pictures.
        assertEquals("com.dradadex.ezphoto.provider", output.getAuthority());
        assertTrue(output.getPath().contains("/Pictures/PhotoTools/"));

        // The result carries no data intent, so the confirm dialog's photo can only come from the
        // Uri chosen before the capture. The file-name check below ties the two together.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // At least one broadcast must go out, and every one sent must be a media-scanner request.
        assertFalse(shadowOf(main).getBroadcastIntents().isEmpty());
        for (Intent sent : shadowOf(main).getBroadcastIntents()) {
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.getAction());
        }
        ImageConfirmDialog confirm = (ImageConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(confirm.uriSelectedPhoto.getPath().endsWith(output.getLastPathSegment()));
        // OK must close the dialog and start ToolsActivity with the confirmed Uri as its data.
        confirm.findViewById(R.id.btnOk).performClick();
        assertFalse(confirm.isShowing());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(confirm.uriSelectedPhoto, edit.getData());
    }

    @Test
    public void confirmDialogCancelOpensNothing() {
        // The dialog is built directly rather than through a capture, so Cancel is tested on its
        // own; afterwards no activity may be started.
        ImageConfirmDialog confirm = new ImageConfirmDialog(main);
        confirm.show();
        confirm.findViewById(R.id.btnCancel).performClick();
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsAreAskedForWithTheirCodes() {
        // With no grant made, each button asks for permission instead of acting. The expected
        // request codes are 3 for the camera, 4 for tools and 5 for print.
        click(R.id.btn_Camera);
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        click(R.id.btn_tools);
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestCode);
        click(R.id.btn_print);
        assertEquals(5, shadowOf(main).getLastRequestedPermission().requestCode);

        // a granted camera request goes on to the capture; print goes on even when refused
        main.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
        main.onRequestPermissionsResult(5, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PrintActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The storage check and the low-storage message both rest on the same pixel cap. */
    private long neededKiloBytes() {
        DisplayMetrics m = main.getResources().getDisplayMetrics();
        // The int product of width and height is scaled by 1.05 as a double and cut back to long.
        // For example, 1000 by 2000 pixels gives 2,100,000.
        long maxPixels = (long) (m.widthPixels * m.heightPixels * 1.05);
        // Dividing by 1024 before multiplying by 16 drops the remainder early: 2,100,000 gives
        // 8,400,000 bytes, then 8,203, then 131,248 KB.
        return 4 * maxPixels / 1024 * 16;
    }

    @Test
    public void galleryPickWithEnoughSpaceOpensTools() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The last argument sets the available blocks to the need in bytes divided by the shadow
        // block size, truncated, plus one. Free space then sits just above the need.
        ShadowStatFs.registerStats(main.getFilesDir(), 100000, 0, (int) (neededKiloBytes() * 1024 / ShadowStatFs.BLOCK_SIZE) + 1);
        click(R.id.btn_tools);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The gallery pick is expected under request code 2 and goes out as a chooser intent.
        assertEquals(2, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content Uri must reach ToolsActivity unchanged as its intent data.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(picked, edit.getData());
    }

    @Test
    public void shortOfSpaceShowsTheNeededMegabytes() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One block fewer than the truncated need puts free space just below it, so no activity
        // may start and an AlertDialog is expected instead.
        ShadowStatFs.registerStats(main.getFilesDir(), 100000, 0, (int) (neededKiloBytes() * 1024 / ShadowStatFs.BLOCK_SIZE) - 1);
        click(R.id.btn_tools);
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        DisplayMetrics m = main.getResources().getDisplayMetrics();
        // This is the same pixel cap at 64 bytes each. For example, 2,100,000 pixels give
        // 134,400,000 bytes, 131,250 KB and, truncated, 128 MB.
        long megabytes = (long) (m.widthPixels * m.heightPixels * 1.05) * 64 / 1024 / 1024;
        // The spaces on both sides keep a longer number that merely contains these digits from
        // matching. The message is passed as assertion text so a failure shows it.
        assertTrue(message, message.contains(" " + megabytes + " "));
    }

    @Test
    public void printOpensTheSettingsScreenWithItsTitle() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.btn_print);
        Intent print = shadowOf(main).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        // Outside Korean resources, print goes straight to PrintActivity, carrying the
        // print_household string as its title extra.
        assertEquals(main.getString(R.string.print_household), print.getStringExtra("title"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanPrintExplainsFirst() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.btn_print);
        // Under the ko qualifier, print starts nothing at first and shows ReadyToPrintDialog. Only
        // OK goes on to PrintActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
        Dialog ready = ShadowDialog.getLatestDialog();
        assertTrue(ready instanceof ReadyToPrintDialog);
        ready.findViewById(R.id.btnOk).performClick();
        assertFalse(ready.isShowing());
        Intent print = shadowOf(main).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(main.getString(R.string.print_household), print.getStringExtra("title"));

        click(R.id.btn_print);
        // The second dialog is fetched anew from getLatestDialog. Its Cancel must start nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageAndLaterCloses() {
        click(R.id.btn_rate);
        Dialog rate = ShadowDialog.getLatestDialog();
        // OK on the rating dialog closes it and opens this package's store page by market Uri;
        // Cancel only closes.
        rate.findViewById(R.id.btnOk).performClick();
        assertFalse(rate.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.dradadex.ezphoto"), store.getData());

        click(R.id.btn_rate);
        Dialog later = ShadowDialog.getLatestDialog();
        later.findViewById(R.id.btnCancel).performClick();
        assertFalse(later.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void helpAndShare() {
        click(R.id.btn_Help);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The expected Uri is read from the help_url string, so the test follows whatever that
        // resource holds.
        assertEquals(Uri.parse(main.getString(R.string.help_url)), help.getData());

        click(R.id.btn_Share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser, and the real request sits in its EXTRA_INTENT as a plain-text
        // send.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backOnceWarnsTwiceExitsAndTheWarningExpires() {
        main.onBackPressed();
        // One press only shows the pressed_back_key_more toast and keeps the activity.
        assertEquals(main.getString(R.string.pressed_back_key_more), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // After Screens.idle(2100), the next press acts like a first press again. It adds a second
        // toast and does not finish.
        Screens.idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        // A press straight after that one finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}

/*
 * Robolectric tests of the print settings screen and of the sheet it leads to. Each test opens
 * PrintActivity with a title extra through open, then changes paper, photo kind or a custom size
 * through its views and dialogs. It then reads back the size label and the per-sheet count. One
 * test picks a generated red photo, follows into PrintResultActivity and counts red photos along
 * pixel lines of the rendered sheet. It then prints and goes round through the settings screen
 * again. Printing is caught by a PrintManager shadow that keeps the last job name, and native
 * graphics mode gives the sheet real pixels to read.
 */
package com.dradadex.ezphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradadex.ezphoto.tools.CustomRatioDlg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The fixed screen qualifier keeps layout-dependent results steady. Tests that add a locale repeat
 * it next to the language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = PrintTest.RecordingPrintManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    /** Robolectric has no print service: this records what is handed to the system's print manager. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * The job name is static so the test can read it without the shadow instance. It is not
         * reset between tests, so it is only read right after that test's own print.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            lastJob = printJobName;
            return null;
        }
    }

    private PrintActivity print;

    @Before
    public void openFromHome() {
        // Every test starts from this screen with the title "Print photos". Other screen states
        // are built through open.
        print = open(new Intent().putExtra("title", "Print photos"));
    }

    private static PrintActivity open(Intent intent) {
        // setClass fills in the component, so an intent taken from another activity's
        // startActivityForResult can be replayed here too.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), PrintActivity.class);
        return Robolectric.buildActivity(PrintActivity.class, intent).setup().visible().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void choosePaper(String title) {
        Spinner spinner = print.findViewById(R.id.spinner_paper_size);
        // The loop has no break, so with duplicate titles the last match wins. An unknown title
        // leaves the selection as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((PrintActivity.PaperSize) spinner.getItemAtPosition(i)).getTitle().equals(title)) {
                spinner.setSelection(i);
            }
        }
        Screens.idle(0);
    }

    private void click(Activity a, int id) {
        // Activity and Dialog clicks both resolve the id from their window's decor view and then
        // call Screens.idle(0).
        click(a.getWindow().getDecorView(), id);
    }

    private void click(android.app.Dialog d, int id) {
        click(d.getWindow().getDecorView(), id);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        Screens.idle(0);
    }

    @Test
    public void titleBarAndCountPerSheet() {
        assertEquals("Print photos", print.getTitle().toString());
        Spinner spinner = print.findViewById(R.id.spinner_paper_size);
        // Outside Korean resources, 9 papers are listed with 4x6 selected, which fits 12 photos of
        // the default kind.
        assertEquals(9, spinner.getCount());
        assertEquals("4x6", ((PrintActivity.PaperSize) spinner.getSelectedItem()).getTitle());
        assertEquals("12", text(print, R.id.textview_print_count));

        choosePaper("A4");
        // A4 raises the count to 48. The full card kind then drops it to 9 and labels the size
        // with kind_full_card_size plus cm.
        assertEquals("48", text(print, R.id.textview_print_count));
        click(print, R.id.radio_full);
        assertEquals("9", text(print, R.id.textview_print_count));
        assertEquals(print.getString(R.string.kind_full_card_size) + "cm", text(print, R.id.tvPhotoSize));

        // The action bar's home item must finish the screen.
        shadowOf(print).clickMenuItem(android.R.id.home);
        assertTrue(print.isFinishing());
    }

    @Test
    @Config(qualifiers = "ko-w360dp-h800dp")
    public void koreanPaperListHasNoInchSizes() {
        Spinner spinner = print.findViewById(R.id.spinner_paper_size);
        // The ko list has 7 papers, starts at A3 and selects A4, giving the same 48 as A4 above.
        assertEquals(7, spinner.getCount());
        assertEquals("A3", ((PrintActivity.PaperSize) spinner.getItemAtPosition(0)).getTitle());
        assertEquals("A4", ((PrintActivity.PaperSize) spinner.getSelectedItem()).getTitle());
        assertEquals("48", text(print, R.id.textview_print_count));
    }

    @Test
    public void customSizeConvertsUnitsAndRefusesBadInput() {
        click(print, R.id.radio_custom);
        CustomRatioDlg dlg = (CustomRatioDlg) ShadowDialog.getLatestDialog();
        EditText width = dlg.findViewById(R.id.editWidth);
        EditText height = dlg.findViewById(R.id.editHeight);
        Spinner unit = dlg.findViewById(R.id.spinner);
        // The dialog opens on unit position 0, showing the current width of 295.0.
        assertEquals("295.0", width.getText().toString());
        unit.setSelection(1);
        Screens.idle(0);
        // Changing units rewrites both fields. At position 1, 295 becomes 25.0, which is 11.8 per
        // unit.
        assertEquals("25.0", width.getText().toString());
        assertEquals("30.0", height.getText().toString());
        unit.setSelection(2);
        Screens.idle(0);
        // At position 2, 300 make one unit, so 295 shows as 1.0 after rounding.
        assertEquals("1.0", width.getText().toString());

        // Empty, non-numeric, zero and negative widths must each keep the dialog open and toast
        // invalid_value.
        for (String bad : new String[] {"", "abc", "0", "-5"}) {
            width.setText(bad);
            dlg.findViewById(R.id.btnOk).performClick();
            assertTrue(dlg.isShowing());
            assertEquals(print.getString(R.string.invalid_value), ShadowToast.getTextOfLatestToast());
        }
        width.setText("2");
        height.setText("2");
        click(dlg, R.id.btnOk);
        assertFalse(dlg.isShowing());
        // 2 by 2 at position 2 becomes 600x600px, at 300 pixels per unit, and fits 2 per sheet.
        assertEquals("600x600px", text(print, R.id.tvPhotoSize));
        assertEquals("2", text(print, R.id.textview_print_count));

        click(print, R.id.radio_custom);
        CustomRatioDlg again = (CustomRatioDlg) ShadowDialog.getLatestDialog();
        ((Spinner) again.findViewById(R.id.spinner)).setSelection(1);
        Screens.idle(0);
        ((EditText) again.findViewById(R.id.editWidth)).setText("50");
        ((EditText) again.findViewById(R.id.editHeight)).setText("70");
        click(again, R.id.btnOk);
        // 50 by 70 at position 1 becomes 590x826px, since 50 × 11.8 = 590 and 70 × 11.8 = 826.
        assertEquals("590x826px", text(print, R.id.tvPhotoSize));

        click(print, R.id.radio_custom);
        click(ShadowDialog.getLatestDialog(), R.id.btnCancel);
        // Cancel must leave the last accepted size in place.
        assertEquals("590x826px", text(print, R.id.tvPhotoSize));

        click(print, R.id.radio_custom);
        CustomRatioDlg emptied = (CustomRatioDlg) ShadowDialog.getLatestDialog();
        Spinner units = emptied.findViewById(R.id.spinner);
        ((EditText) emptied.findViewById(R.id.editHeight)).setText("");
        units.setSelection(2);
        Screens.idle(0);
        // With the height field empty, the change to position 2 does not hold, and the spinner
        // ends back at 0.
        assertEquals(0, units.getSelectedItemPosition());
        ((EditText) emptied.findViewById(R.id.editHeight)).setText("300");
        click(emptied, R.id.btnOk);
        // The width field still holds 590 from the accepted size, so a height of 300 at position 0
        // gives 590x300px.
        assertEquals("590x300px", text(print, R.id.tvPhotoSize));
    }

    @Test
    @Config(qualifiers = "de-w360dp-h800dp")
    public void customSizeReadsItsOwnNumbersWhereCommasMarkDecimals() {
        click(print, R.id.radio_custom);
        CustomRatioDlg dlg = (CustomRatioDlg) ShadowDialog.getLatestDialog();
        ((Spinner) dlg.findViewById(R.id.spinner)).setSelection(1);
        Screens.idle(0);
        // Under the de locale the field still shows 25.0 with a dot. OK must accept that very text
        // and close.
        assertEquals("25.0", ((EditText) dlg.findViewById(R.id.editWidth)).getText().toString());
        click(dlg, R.id.btnOk);
        assertFalse(dlg.isShowing());
    }

    private View row(ExpandableListView list, String name) {
        // getChildCount covers only rows that are laid out now. A row's group must be expanded and
        // the row on screen before it can be found; otherwise the AssertionError names it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.tvName);
            if (tv != null && tv.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void presetRowSetsSizeAndIsHighlightedAlone() {
        ExpandableListView list = print.findViewById(R.id.expandableList);
        click(print, R.id.radio_visapass);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The preset list must have 3 groups, with 6 countries in group 1 and 6 social networks in
        // group 2.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(6, list.getExpandableListAdapter().getChildrenCount(2));

        list.expandGroup(1);
        Screens.idle(0);
        View uk = row(list, "United Kingdom");
        // Country rows carry a flag drawable and the detail text in tvMisc.
        assertNotNull(((ImageView) uk.findViewById(R.id.ivIcon)).getDrawable());
        assertEquals("35 x 45 mm", ((TextView) uk.findViewById(R.id.tvMisc)).getText().toString());
        uk.performClick();
        Screens.idle(0);
        // Choosing a preset sets option 5, shows its 413x531 size and fits 6 per sheet.
        assertEquals(5, print.currentOption);
        assertEquals("413x531px", text(print, R.id.tvPhotoSize));
        assertEquals("6", text(print, R.id.textview_print_count));
        // Rows are looked up again after the click, since the list may have redrawn them. The
        // chosen row's bar must be 0xffa0a0a0 while another row stays white.
        assertEquals(0xffa0a0a0, ((ColorDrawable) row(list, "United Kingdom").findViewById(R.id.llBarLayout).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, "Canada").findViewById(R.id.llBarLayout).getBackground()).getColor());
    }

    private static Uri photo() throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
        // The photo is a 40 by 60 solid red PNG in the cache directory. Red is exactly what runs()
        // counts.
        return Uri.fromFile(Screens.image(file, 40, 60, Color.RED, Bitmap.CompressFormat.PNG));
    }

    /** How many red photos a line across the sheet at this row (or down it at this column) meets. */
    private static int runs(Bitmap sheet, int fixed, boolean across) {
        // A run starts at each red pixel whose predecessor is not red. For example, white, red,
        // red, white, red gives 2. Only pixels exactly equal to Color.RED count.
        int count = 0;
        boolean inside = false;
        int length = across ? sheet.getWidth() : sheet.getHeight();
        for (int i = 0; i < length; i++) {
            boolean red = (across ? sheet.getPixel(i, fixed) : sheet.getPixel(fixed, i)) == Color.RED;
            if (red && !inside) count++;
            inside = red;
        }
        return count;
    }

    @Test
    public void sheetIsLaidOutPrintedAndItsSettingsChanged() throws Exception {
        click(print, R.id.btnOk);
        ShadowActivity.IntentForResult chooser = shadowOf(print).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        // The pick comes back as request 2, with the red photo's file Uri as data.
        shadowOf(print).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        // The controller is for the PrintResultActivity that this result started, and the title
        // must carry over to it.
        ActivityController<PrintResultActivity> controller = Screens.follow(print);
        PrintResultActivity result = controller.get();
        assertEquals("Print photos", result.getTitle().toString());

        Bitmap sheet = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.ivSheet)).getDrawable()).getBitmap();
        // For 4x6 paper the sheet is 1200 by 1800 pixels.
        assertEquals(1200, sheet.getWidth());
        assertEquals(1800, sheet.getHeight());
        // The row probe at 30 + 177 meets 3 photos and the column probe at 30 + 147 meets 4. That
        // makes 3 × 4 = 12, matching the settings count.
        assertEquals(3, runs(sheet, 30 + 354 / 2, true));
        assertEquals(4, runs(sheet, 30 + 295 / 2, false));
        // The first photo starts exactly at (30, 30), with white up and to the left.
        assertEquals(Color.WHITE, sheet.getPixel(29, 29));
        assertEquals(Color.RED, sheet.getPixel(30, 30));
        assertEquals(Color.RED, sheet.getPixel(30 + 355, 30 + 414));
        // White at x = 325 means the first photo ends before it, while (385, 444) lies inside a
        // later photo.
        assertEquals(Color.WHITE, sheet.getPixel(30 + 295, 30));

        click(result, R.id.btnPrint);
        // The print button must hand the screen title to the print manager as the job name.
        assertEquals("Print photos", RecordingPrintManager.lastJob);

        click(result, R.id.btnSettings);
        ShadowActivity.IntentForResult change = shadowOf(result).getNextStartedActivityForResult();
        // Settings are reopened with IsNew false, and open() replays that same intent.
        assertFalse(change.intent.getBooleanExtra("IsNew", true));
        PrintActivity settings = open(change.intent);
        // The screen comes back with the ID kind checked and the same 12 per sheet.
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_id)).isChecked());
        assertEquals("12", text(settings, R.id.textview_print_count));
        click(settings, R.id.radio_half);
        click(settings, R.id.btnOk);
        assertTrue(settings.isFinishing());
        // The settings screen's result code and intent are handed to the result screen by hand.
        shadowOf(result).receiveResult(change.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        sheet = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.ivSheet)).getDrawable()).getBitmap();
        // After the half kind the sheet is redrawn: 2 photos across at 30 + 236 and 3 down at 30 +
        // 177, 6 in all.
        assertEquals(2, runs(sheet, 30 + 472 / 2, true));
        assertEquals(3, runs(sheet, 30 + 354 / 2, false));
    }

    @Test
    public void allFinishBroadcastClosesTheScreen() {
        // This broadcast action must finish the screen.
        print.sendBroadcast(new Intent("com.dradadex.ezphoto.allfinish"));
        Screens.idle(0);
        assertTrue(print.isFinishing());
    }
}

/*
 * Walks the app's start path under Robolectric with native drawing. The launcher intent, limited
 * to this package, must resolve to IntroActivity. Building IntroActivity must leave it finishing,
 * with a start request for MainActivity. That same intent is then built into a visible
 * MainActivity, whose six buttons must be shown and clickable. The output is one drawn frame and a
 * depth-first list of every shown, non-empty text under the decor view.
 */
package com.dradadex.ezphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher opens IntroActivity, which hands over to the home screen. The README's
 * start command runs this test; it writes target/home-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherLeadsToHomeScreenWithItsSixButtons() throws Exception {
        // setPackage limits resolution to this app's own activities, so only its launcher entry
        // can match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertEquals(IntroActivity.class.getName(), launcher.activityInfo.name);
        // The handover runs inside setup itself; the checks below follow with no idle, so a start
        // posted for later would not be seen.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Passing on the intent IntroActivity sent gives MainActivity the data it would get on a
        // device; visible attaches the window so isShown and drawing work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        int[] buttons = {R.id.btn_Camera, R.id.btn_tools, R.id.btn_print, R.id.btn_rate, R.id.btn_Help, R.id.btn_Share};
        for (int id : buttons) {
            // isShown also needs every ancestor visible and attached, so a button inside a hidden
            // parent fails here.
            assertTrue(main.findViewById(id).isShown());
            assertTrue(main.findViewById(id).hasOnClickListeners());
        }

        Bitmap png = Screens.frame(main);
        // The path is resolved against the directory the test runner started in; the target folder
        // must already exist, or FileOutputStream throws.
        File out = new File(System.getProperty("user.dir"), "target/home-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(main.getWindow().getDecorView(), texts);
        System.out.println("Home screen (" + out + "): " + texts);
    }

    /**
     * Depth-first in child index order, so texts come out in the order of the view tree.
     */
    private static void collectTexts(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped, since its children are not shown either.
        if (!view.isShown()) return;
        // Only text views with at least one character count; empty labels add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

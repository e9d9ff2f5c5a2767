/*
 * Checks, under Robolectric with native graphics so drawn pixels are real, how EraserImageView
 * fits, pans, pinches and snaps back its bitmap, how its mask and border draw, and two helpers:
 * ManagerFile's bitmap byte format and StreamUtils.copy. The view, draw and touch helpers build a
 * laid-out view, render it into a 200x100 frame and feed it synthetic pointer events, which the
 * first two tests drive in order.
 */
package com.dradadex.ezphoto.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dradadex.ezphoto.Screens;
import com.dradadex.ezphoto.utility.StreamUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {
    /** A 200x100 view showing a green 100x100 bitmap: fitted within its 20 px margin, 60x60. */
    private static EraserImageView view() {
        EraserImageView view = new EraserImageView(RuntimeEnvironment.getApplication(), null);
        Bitmap green = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        view.setBitmap(green);
        // Layout sets the 200x100 size that the fit uses: 100 less two 20 px margins gives 60 px
        // of height, so the square bitmap becomes 60x60.
        view.layout(0, 0, 200, 100);
        return view;
    }

    private static Bitmap draw(EraserImageView view) {
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    /**
     * The xy pairs give one pointer each, with ids 0 to n-1, so two pairs make a two-finger event;
     * the event goes straight to handleTouchEvent.
     */
    private static void touch(EraserImageView view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.handleTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void imageIsFittedPannedPinchedAndSnappedBack() {
        EraserImageView view = view();
        draw(view);
        // The 60 px image is centred in 200 px: (200 - 60) / 2 = 70.
        assertEquals(70, view.imageRect.left);
        assertEquals(60, view.imageRect.width());

        touch(view, MotionEvent.ACTION_DOWN, 100, 50);
        touch(view, MotionEvent.ACTION_MOVE, 120, 45);
        // The pointer moved from (100,50) to (120,45), so the offset is (20,-5).
        assertEquals(20, view.getOffsetX(), 0);
        assertEquals(-5, view.getOffsetY(), 0);

        // The fingers start 40 px apart here and are 80 px apart on the next move, so the scale
        // doubles to 2.
        touch(view, MotionEvent.ACTION_MOVE, 80, 50, 120, 50);
        touch(view, MotionEvent.ACTION_MOVE, 60, 50, 140, 50);
        assertEquals(2, view.getScale(), 0.001);

        touch(view, MotionEvent.ACTION_MOVE, 60, 50);
        // This one-finger drag is 240 px wide; after release and Screens.idle(100), the offset
        // asserted is 60, not the dragged value.
        touch(view, MotionEvent.ACTION_MOVE, 300, 50);
        touch(view, MotionEvent.ACTION_UP, 300, 50);
        Screens.idle(100);
        assertEquals(60, view.getOffsetX(), 0.01);

        touch(view, MotionEvent.ACTION_MOVE, 90, 50, 110, 50);
        // The fingers go from 20 px apart to 2 px apart, a factor of 0.1, but after release and
        // the wait the scale asserted is 0.8.
        touch(view, MotionEvent.ACTION_MOVE, 99, 50, 101, 50);
        touch(view, MotionEvent.ACTION_UP, 100, 50);
        Screens.idle(100);
        assertEquals(0.8, view.getScale(), 0.01);

        // With zoomFlag off, a further move must leave the scale at 0.8.
        view.zoomFlag = false;
        touch(view, MotionEvent.ACTION_MOVE, 10, 10);
        assertEquals(0.8, view.getScale(), 0.01);
    }

    @Test
    public void maskBlacksOutAroundTheImageAndTheBorderFramesIt() {
        EraserImageView view = view();
        view.maskFlag = true;
        Bitmap masked = draw(view);
        // x = 5 lies left of the image, which starts at x = 70.
        assertEquals(Color.BLACK, masked.getPixel(5, 50));
        assertEquals(Color.GREEN, masked.getPixel(100, 50));

        view.maskFlag = false;
        view.setBorder(1);
        Bitmap framed = draw(view);
        // x = 65 is 5 px left of the image edge, where the white border is expected; with the mask
        // off, the area outside stays fully transparent.
        assertEquals(Color.WHITE, framed.getPixel(65, 50));
        assertEquals(Color.GREEN, framed.getPixel(100, 50));
        assertEquals(0, Color.alpha(framed.getPixel(5, 50)));
    }

    @Test
    public void bitmapBytesRoundTripAndRefuseAWrongLength() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0x80FF0000);
        bitmap.setPixel(2, 1, Color.BLUE);
        byte[] bytes = ManagerFile.bitmapToBytes(bitmap);
        // The 3x2 bitmap gives 6 pixels, and the expected length adds two more 4-byte values: (6 +
        // 2) * 4 = 32.
        assertEquals((3 * 2 + 2) * 4, bytes.length);
        Bitmap back = ManagerFile.decodeBitmapFromBytes(bytes);
        assertEquals(3, back.getWidth());
        assertEquals(0x80FF0000, back.getPixel(0, 0));
        assertEquals(Color.BLUE, back.getPixel(2, 1));
        // Dropping the last 4 bytes, or passing just 4 bytes, must give null rather than a bitmap.
        assertNull(ManagerFile.decodeBitmapFromBytes(Arrays.copyOf(bytes, bytes.length - 4)));
        assertNull(ManagerFile.decodeBitmapFromBytes(new byte[4]));
    }

    @Test
    public void streamCopyCarriesEveryByteAndClosesAsAsked() throws IOException {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        final boolean[] closed = {false};
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Passing false must leave the output open; the two-argument overload closes it, and
        // out.size() reaches 2000 because the second copy appends to the first.
        StreamUtils.copy(new ByteArrayInputStream(data), out, false);
        assertArrayEquals(data, out.toByteArray());
        assertEquals(false, closed[0]);
        StreamUtils.copy(new ByteArrayInputStream(data), out);
        assertEquals(2000, out.size());
        assertEquals(true, closed[0]);
    }
}

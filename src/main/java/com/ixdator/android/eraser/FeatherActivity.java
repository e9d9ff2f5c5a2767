/*
 * Loads the native eraser library at class initialization, so its three routines can fill a result
 * array from a w-by-h pixel array.
 */
package com.ixdator.android.eraser;

public class FeatherActivity {

    static {
        System.loadLibrary("eraser");
    }

    // pixel buffers, width and height
    static public native void nativeClip1Px(int[] pixels, int[] result, int w, int h);

    static public native void nativeSmooth(int[] pixels, int[] result, int w, int h);

    public final native void nativeRemoveSpike(int[] pixels, int[] result, int w, int h);

}

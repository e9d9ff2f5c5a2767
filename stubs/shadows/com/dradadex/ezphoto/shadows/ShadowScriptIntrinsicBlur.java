// Stand-in for RenderScript's blur kernel, which Robolectric runs without computing anything:
// a Robolectric shadow (registered in robolectric.properties) that blurs the input allocation's
// bitmap into the output allocation's bitmap with a Gaussian of the radius given. That bitmap is
// the one ToolsActivity then passes to Allocation.copyTo, so the copy needs no shadow of its own.
package com.dradadex.ezphoto.shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
    @RealObject
    private ScriptIntrinsicBlur realBlur;
    private float radius = 5f;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        Allocation input = ReflectionHelpers.getField(realBlur, "mInput");
        Bitmap src = ReflectionHelpers.getField(input, "mBitmap");
        Bitmap dst = ReflectionHelpers.getField(aout, "mBitmap");
        int w = src.getWidth(), h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        double[] kernel = new double[2 * r + 1];
        double sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] across = pass(pixels, w, h, kernel, 1, w);
        int[] down = pass(across, w, h, kernel, w, h);
        dst.setPixels(down, 0, w, 0, 0, w, h);
    }

    // One direction of the separable blur: step 1 runs along rows, step w along columns; edge
    // pixels repeat past the border.
    private static int[] pass(int[] in, int w, int h, double[] kernel, int step, int length) {
        int r = kernel.length / 2;
        int[] out = new int[in.length];
        for (int p = 0; p < in.length; p++) {
            int pos = step == 1 ? p % w : p / w;
            double[] acc = new double[4];
            for (int k = -r; k <= r; k++) {
                int q = Math.min(Math.max(pos + k, 0), length - 1);
                int c = in[p + (q - pos) * step];
                for (int ch = 0; ch < 4; ch++) {
                    acc[ch] += ((c >>> (ch * 8)) & 0xff) * kernel[k + r];
                }
            }
            int c = 0;
            for (int ch = 0; ch < 4; ch++) {
                c |= Math.min(255, (int) Math.round(acc[ch])) << (ch * 8);
            }
            out[p] = c;
        }
        return out;
    }
}

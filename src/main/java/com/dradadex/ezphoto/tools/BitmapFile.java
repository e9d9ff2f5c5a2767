package com.dradadex.ezphoto.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

/**
 * Decoding helpers for image files on disk.
 */
public final class BitmapFile {
    /**
     * The clockwise turn the file's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Bounds and mime type only; no pixels are decoded.
     */
    public static BitmapFactory.Options getBitmapBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Decodes with the smallest power-of-two sample size whose result holds at most maxPixels
     * pixels; null when the file is no image.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxPixels) {
        BitmapFactory.Options options = getBitmapBounds(path);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        while ((long) ((options.outWidth + sample - 1) / sample) * ((options.outHeight + sample - 1) / sample) > maxPixels) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}

/*
 * Device display helper: getScreenSize fills a new Point with the default display's width and
 * height in pixels.
 */
package com.dradadex.ezphoto.tools;

import android.app.Activity;
import android.graphics.Point;

public final class PLsDevice {
    /**
     * The display size in pixels.
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}

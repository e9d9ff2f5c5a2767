/*
 * An immutable value holding one preset photo size: a display type, a title, up to three text
 * lines, an icon and a width and height. The icon comes either as a resource id or as a Drawable,
 * one constructor for each. The Drawable constructor delegates to the resource-id one with id 0
 * and then sets the drawable. Rows built that way therefore report 0 from getImage().
 */
package com.dradadex.ezphoto.tools;

import android.graphics.drawable.Drawable;

/**
 * One row of the preset size lists. Type 1 rows are text only; other rows show an icon, from
 * the Drawable when there is one, else from the image resource id.
 */
public class VisaPassData {
    private int type;
    private String title;
    private String passport;
    private String visa;
    private String misc;
    private int image;
    private Drawable drawable;
    /**
     * Width and height are in pixels at the target size. For example, the passport presets pass
     * 413 by 531.
     */
    private int width;
    private int height;

    public VisaPassData(int type, String title, String passport, String visa, String misc,
                        int image, int width, int height) {
        this.type = type;
        this.title = title;
        this.passport = passport;
        this.visa = visa;
        this.misc = misc;
        this.image = image;
        this.width = width;
        this.height = height;
    }

    public VisaPassData(int type, String title, String passport, String visa, String misc,
                        Drawable drawable, int width, int height) {
        // this() must be the first statement, so the drawable can only be assigned once the
        // chained call returns. A row made with the resource-id constructor keeps drawable null.
        this(type, title, passport, visa, misc, 0, width, height);
        this.drawable = drawable;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPassport() {
        return passport;
    }

    public String getVisa() {
        return visa;
    }

    public String getMisc() {
        return misc;
    }

    public int getImage() {
        return image;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

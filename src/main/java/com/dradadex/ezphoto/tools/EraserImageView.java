/*
 * Shows a bitmap fitted inside a margin and lets the user pan it with one finger and pinch-zoom it
 * with two, drawing a mode-dependent cursor over it along with an optional dimmed original, a
 * marker layer, a black mask outside the image and a border drawable. The fields
 * viewWidth/viewHeight (set in onSizeChanged) and displayWidth/displayHeight (set in updateLayout)
 * combine with scale and offsetX/offsetY to place the image rectangle in view pixels. toImageX and
 * toImageY invert that placement, so callers can read the cursor, its radius and the visible area
 * in bitmap pixels. handleTouchEvent is not an onTouchEvent override, so events reach it only when
 * other code passes them in; on release it animates scale and offsets back into range through
 * AnimationUpdater. Scale and offsets are kept across instance-state save and restore in a Bundle.
 */
package com.dradadex.ezphoto.tools;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.dradadex.ezphoto.R;

public class EraserImageView extends View {
    /**
     * Margin in dip kept around the fitted image on every side; updateLayout multiplies it by
     * density.
     */
    private static double defaultMarginDip = 20;

    //---------------------------------------------------------------------------------------------
    // All coordinates of Cursor, Image are based on Screen(view control) coordinate
    // View revealed Image partially, If two points are clicked on Screen, The points can be
    // different In image.

    //--Members
    // Rendering members
    private double density;
    /**
     * Set only in onSizeChanged; while they are zero, updateLayout does nothing.
     */
    private double viewWidth;
    private double viewHeight;
    /**
     * Finger spacing at the previous two-pointer event; 0 means there is no baseline yet, so the
     * next two-finger move only records the spacing and does not zoom.
     */
    private double lastPointerDistance;
    /**
     * Panning applies only when the previous event also had one pointer, so going from two fingers
     * to one does not make the image jump.
     */
    private int lastPointerCount;
    /**
     * Multiplier on displayWidth/displayHeight; 1 is the fitted size.
     */
    private double scale = 1;
    /**
     * Offset in view pixels of the image centre from the view centre.
     */
    private double offsetX;
    private double offsetY;
    /**
     * Midpoint of the two pointers at the previous event, in view pixels; it is the focal point
     * for pinch zoom.
     */
    private float midX;
    private float midY;
    private double lastTouchX;
    private double lastTouchY;
    /**
     * Cached pixel size of bitmap as doubles, so the ratio maths does not use integer division.
     */
    private double bitmapWidth;
    private double bitmapHeight;

    /**
     * Reused on each draw; holds the image rectangle on screen at the current scale and offset.
     */
    public Rect imageRect;

    /**
     * View size minus the margin on both sides, in pixels.
     */
    private double contentWidth;
    private double contentHeight;
    /**
     * Aspect-fitted image size at scale 1, in view pixels.
     */
    private double displayWidth;
    private double displayHeight;
    private double marginDip = EraserImageView.defaultMarginDip;
    private Bitmap bitmap;
    // Original Bitmap
    private Bitmap originalBitmap = null;
    /**
     * Boxed Boolean; onDraw unboxes it when drawing.
     */
    private Boolean showOriginal = false;
    private Paint originalPaint = null;
    // Marker Bitmap
    private Bitmap markerBitmap = null;
    private Boolean showMarker = false;
    private Paint markerPaint = null;
    // Cursor parameter
    private double cursorX;
    private double cursorY;
    /**
     * When positive, the circle is drawn higher than the touch point and a small dot marks the
     * touch point itself.
     */
    private double cursorOffsetDip = 0;
    private double cursorRadiusDip = 30;      // circle size, in dip, radius
    /**
     * Set through setMode; it picks the modePaint colour and whether the cursor and marker layer
     * show, and value 1 draws a crosshair instead of the radius ring.
     */
    private int nCurMode = 0;
    private boolean showCursor = false;
    /**
     * Radius in dip of the mode-1 crosshair circle.
     */
    final double markerSizeDip = 35;
    final double defaultStrokeDip = 5;

    /**
     * Translucent white, drawn just outside the coloured modePaint ring so the ring stays visible
     * on any background.
     */
    private Paint cursorPaint;
    private Paint modePaint;

    //--Status Access
    public boolean zoomFlag;
    private boolean filterBitmap = true;
    private Paint bitmapPaint;

    /**
     * Values 1, 2 and 3 pick a border drawable in onDraw; any other value draws no border.
     */
    private int border;
    // Boundary Effect
    //---------------------------------------------------------------------------------------------
    public boolean maskFlag = false;


    /****************************************************************************
     * <p><b>EraserZoomView Intialization</b></p>
     * @param context
     * @param attrs
     * @see android.view.View#View(Context, AttributeSet)
     ***************************************************************************/
    public EraserImageView(Context context, AttributeSet attrs) {
        // density is scaledDensity, which also follows the user font scale, so every dip value
        // here except the border padding scales with it.
        super(context, attrs);
        // Initialize view
        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        this.zoomFlag = true;
        density = getResources().getDisplayMetrics().scaledDensity;

        // Temporary rect
        imageRect = new Rect();

        // Paint
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(filterBitmap);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.argb(150, 255, 255, 255));

        modePaint = new Paint();
        modePaint.setAntiAlias(true);
    }

    //======
    // METHODS
    /*****
     * Simple conversion from window X to image X
     *
     * @param double windowX: X on window
     * @return: X on image
     */
    private double toImageX(double windowX) {
        // Returns 0 without a bitmap; otherwise the result can fall below 0 or past the bitmap
        // width. Example: view width 1000, displayWidth 800, scale 1, offsetX 0 and bitmap width
        // 1600 give left 100, so windowX 500 maps to 400 * 1600 / 800 = 800, the bitmap centre.
        double imageX = 0;
        if (bitmap != null) {
            double left = viewWidth / 2 + offsetX - displayWidth * scale / 2;
            imageX = (windowX - left) * bitmapWidth / (displayWidth * scale);
        }
        return imageX;
    }

    /******
     * Simple conversion from window Y to image Y
     *
     * @param double windowY: Y on view
     * @return: Y on image
     */
    private double toImageY(double windowY) {
        // Same mapping as toImageX on the vertical axis; it is 0 when there is no bitmap.
        double imageY = 0;
        if (bitmap != null) {
            double top = viewHeight / 2 + offsetY - displayHeight * scale / 2;
            imageY = (windowY - top) * bitmapHeight / (displayHeight * scale);
        }
        return imageY;
    }

    /**********************
     * Update Layout
     */
    private void updateLayout() {
        // Runs only when both a bitmap and a nonzero view size exist, so whichever of setBitmap or
        // onSizeChanged comes last does the fitting. It leaves scale and offsets unchanged.
        if (bitmap != null && viewWidth > 0 && viewHeight > 0) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
            contentWidth = viewWidth - marginDip * density * 2;
            contentHeight = viewHeight - marginDip * density * 2;
            // A bitmap relatively wider than the content area fits by width. Example: content
            // 900x1500 and bitmap 2000x1000 give a ratio of 2 against 0.6, so the display size is
            // 900x450.
            if (bitmapWidth / bitmapHeight > contentWidth / contentHeight) {
                displayWidth = contentWidth;
                displayHeight = displayWidth * bitmapHeight / bitmapWidth;
            } else {
                displayHeight = contentHeight;
                displayWidth = displayHeight * bitmapWidth / bitmapHeight;
            }
        }
    }

    public double getCursorPointXOnImage() {
        return toImageX(cursorX);
    }

    public double getCursourPointYOnImage() {
        // Subtracts the cursor offset so the point matches the drawn circle rather than the
        // finger.
        double realY =  cursorY - cursorOffsetDip * density;
        return toImageY(realY);
    }

    public double getCursorRadiusOnImage() {
        // Dip to screen pixels, then screen pixels to bitmap pixels. Example: radius 30, density
        // 2, bitmap width 1600, displayWidth 800 and scale 2 give 60 * 1600 / 1600 = 60.
        return cursorRadiusDip * density * (bitmapWidth / (displayWidth * scale));
    }

    public void setCursorPosition(double x, double y) {
        // No invalidate here; the caller must redraw to move the drawn cursor.
        cursorX = x;
        cursorY = y;
    }

    public void setOriginalVisible(Boolean val) {
        // Can be turned on only once an original bitmap has been accepted; it does not redraw.
        if (originalBitmap != null) {
            showOriginal = val;
        } else {
            showOriginal = false;
        }
    }

    /********************
     * Touch Handling
     *
     * @param event
     * @return
     */
    // Touch Event Handling
    public final boolean handleTouchEvent(MotionEvent event) {
        if (!this.zoomFlag) {
            // Returns true so the events still count as consumed while zoom is off.
            return true;
        }

        // maxScale caps the pinch while it is happening; minScale is enforced only on release, by
        // the snap-back animation.
        double minScale = 0.8;
        double maxScale = 10;

        // region PINCH, ZOOM, PAN
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int pointerCount = event.getPointerCount();
            if (pointerCount == 1) {
                lastPointerDistance = 0;
                lastTouchX = event.getX(0);
                lastTouchY = event.getY(0);
            } else {    // pointerCount == 2
                midX = (event.getX(0) + event.getX(1)) / 2;
                midY = (event.getY(0) + event.getY(1)) / 2;
                lastPointerDistance = Math.sqrt(
                        Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
            }
            lastPointerCount = pointerCount;
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int pointerCount = event.getPointerCount();
            // One finger pans by the movement since the last event.
            if (pointerCount == 1) {
                lastPointerDistance = 0;
                double x = event.getX(0);
                double y = event.getY(0);
                if (lastPointerCount == 1) {
                    setOffsetX(getOffsetX() + (x - lastTouchX));
                    setOffsetY(getOffsetY() + (y - lastTouchY));
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                lastPointerCount = pointerCount;
                return true;
            } else {    // pointerCount == 2
                float midx2 = (event.getX(0) + event.getX(1)) / 2;
                float midy2 = (event.getY(0) + event.getY(1)) / 2;
                double distance2 = Math.sqrt(
                        Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                // Zooms only with a baseline distance; the first two-finger move after a
                // one-finger event just stores the spacing.
                if (lastPointerDistance > 0 && distance2 > 0) {
                    double scaleFactor = distance2 / lastPointerDistance;
                    // Shrinks the factor so scale lands exactly on maxScale.
                    if (scale * scaleFactor > maxScale) {
                        scaleFactor = maxScale / scale;
                    }
                    // Previous midpoint relative to the image centre. Subtracting focal*(factor-1)
                    // keeps the image point under the fingers in place. Example: view width 1000,
                    // offset 0, scale 1, midX 700 gives focalX 200; a factor of 2 gives offset
                    // -200, so that point stays at 500 - 200 + 400 = 700.
                    double focalX = midX - (double) getWidth() / 2 - getOffsetX();
                    double focalY = midY - (double) getHeight() / 2 - getOffsetY();
                    setOffsetX(getOffsetX() + (midx2 - midX) - focalX * (scaleFactor - 1));
                    setOffsetY(getOffsetY() + (midy2 - midY) - focalY * (scaleFactor - 1));
                    setScale((float) (scaleFactor * getScale()));
                    invalidate();
                }
                midX = midx2;
                midY = midy2;
                lastPointerDistance = distance2;
                lastPointerCount = pointerCount;
                return true;
            }
        } else if((event.getAction() == MotionEvent.ACTION_UP) ||
                (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            // Resets gesture state so the next touch starts a fresh pan or pinch.
            lastPointerDistance = 0;
            lastPointerCount = 0;

            if (bitmap != null) {
                // Snap-back raises scale to at least minScale and limits offsets so neither image
                // edge passes the view centre. Example: view width 1000, displayWidth 800, scale 1
                // and offsetX 500 put the left edge at 600, past the centre at 500, so the goal
                // offset 400 moves it to 500.
                double goalScale = scale;
                if (scale < minScale) {
                    goalScale = minScale;
                }
                double goalOffsetX = offsetX;
                if ((viewWidth / 2 + offsetX - displayWidth * goalScale / 2) > (viewWidth / 2)) {
                    goalOffsetX = displayWidth * goalScale / 2;
                } else if((viewWidth / 2 + offsetX + displayWidth * goalScale / 2) < (viewWidth / 2)) {
                    goalOffsetX = -displayWidth * goalScale / 2;
                }

                double goalOffsetY = offsetY;
                if ((viewHeight / 2 + offsetY - displayHeight * goalScale / 2) > (viewHeight / 2)) {
                    goalOffsetY = displayHeight * goalScale / 2;
                } else if((viewHeight / 2 + offsetY + displayHeight * goalScale / 2) < (viewHeight / 2)) {
                    goalOffsetY = -displayHeight * goalScale / 2;
                }

                // Animates only when something changes, over 50 ms; AnimationUpdater applies each
                // frame.
                if (goalScale != scale || goalOffsetX != offsetX || goalOffsetY != offsetY) {
                    ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                            PropertyValuesHolder.ofFloat("scale", (float)scale, (float)goalScale),
                            PropertyValuesHolder.ofFloat("offsetX", (float)offsetX, (float)goalOffsetX),
                            PropertyValuesHolder.ofFloat("offsetY", (float)offsetY, (float)goalOffsetY));
                    animator.setDuration(50);
                    animator.addUpdateListener(new AnimationUpdater(this));
                    animator.start();
                }
            }
            // Up and cancel return false even after starting the animation.
            return false;
        }
        // endregion

        return false;
    }

    /***************
     * getters
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public double getCursorOffsetDip() {
        return cursorOffsetDip;
    }

    public double getCursorRadiusDip() {
        return cursorRadiusDip;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }

    public double getScale() {
        return scale;
    }

    /************************
     * Visible rect is from coordinates on screen to coordinates on image
     * @return
     */
    public Rect getVisibleRectOnImage() {
        // Returns null without a bitmap or when the view lies wholly outside the image; otherwise
        // it is the visible part in bitmap pixels, rounded outward with floor and ceil and clipped
        // to the bitmap bounds.
        Rect r = null;
        if (bitmap != null) {
            if (toImageX(0) >= bitmap.getWidth() ||
                    toImageX(getWidth()) <= 0 ||
                    toImageY(0) >= bitmap.getHeight() ||
                    toImageY(getHeight()) <= 0) {
                return r;
            }
            r = new Rect(
                    (int) Math.max(0, Math.floor(toImageX(0))),
                    (int) Math.max(0, Math.floor(toImageY(0))),
                    (int) Math.min(bitmap.getWidth(), Math.ceil(toImageX(getWidth()))),
                    (int) Math.min(bitmap.getHeight(), Math.ceil(toImageY(getHeight()))));
        }
        return r;
    }

    /*********************
     * Draw
     *
     * @param Canvas canvas
     * @return
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // Same placement that toImageX and toImageY invert; the int casts truncate toward
            // zero.
            imageRect.set(
                    (int)(viewWidth / 2 + offsetX - displayWidth * scale / 2),
                    (int)(viewHeight / 2 + offsetY - displayHeight * scale / 2),
                    (int)(viewWidth / 2 + offsetX + displayWidth * scale / 2),
                    (int)(viewHeight / 2 + offsetY + displayHeight * scale / 2));

            // The original, at alpha 100, goes underneath, so it shows only where the main bitmap
            // is transparent.
            if((showOriginal)&&(originalBitmap!= null))
                canvas.drawBitmap(originalBitmap, null, imageRect, originalPaint);
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

            // Marker layer at alpha 127 is drawn over the bitmap, in the same rectangle.
            if(showMarker && (markerBitmap!= null)) {
                canvas.drawBitmap(markerBitmap, null, imageRect, markerPaint);
            }

            if (showCursor) {
                // Mode 1 draws a 35-dip circle with horizontal and vertical bars one dip thick,
                // each inset 3 dip from the ring.
                if (nCurMode == 1) {
                    modePaint.setStyle(Paint.Style.STROKE);
                    modePaint.setStrokeWidth((float) (6 * this.density));
                    float x = (float) this.cursorX;
                    float y = (float) (this.cursorY - this.cursorOffsetDip * this.density);
                    float markerSize = (float)(markerSizeDip * this.density);
                    canvas.drawCircle(x, y, markerSize, modePaint);
                    modePaint.setStyle(Paint.Style.FILL);

                    float l1X = (float)(x - markerSize + this.density * 3);
                    float l1Y1 = (float)(y - this.density / 2);
                    float l1X2 = (float)(x + markerSize - this.density * 3);
                    float l1Y2 = (float)(y + this.density / 2);
                    canvas.drawRect(l1X, l1Y1, l1X2, l1Y2, modePaint);

                    float l2X = (float)(x - this.density / 2);
                    float l2Y1 = (float)(y - markerSize + this.density * 3);
                    float l2X2 = (float)(x + this.density / 2);
                    float l2Y2 = (float)(y + markerSize - this.density * 3);
                    canvas.drawRect(l2X, l2Y1, l2X2, l2Y2, modePaint);
                }
                else {
                    // Other modes draw a white ring one dip outside a coloured ring of radius
                    // cursorRadiusDip, both 1 dip wide.
                    cursorPaint.setStyle(Paint.Style.STROKE);
                    cursorPaint.setStrokeWidth((float) (1 * this.density));
                    canvas.drawCircle((float) this.cursorX,
                            (float) (this.cursorY - this.cursorOffsetDip * this.density),
                            (float) ((this.cursorRadiusDip + 1) * this.density),
                            cursorPaint);

                    modePaint.setStyle(Paint.Style.STROKE);
                    modePaint.setStrokeWidth((float) (1 * this.density));
                    canvas.drawCircle((float) this.cursorX,
                            (float) (this.cursorY - this.cursorOffsetDip * this.density),
                            (float) (this.cursorRadiusDip * this.density),
                            modePaint);
                }

                // Small dot at the actual touch point, shown only when the circle is lifted above
                // it.
                if (cursorOffsetDip > 0) {
                    cursorPaint.setStyle(Paint.Style.STROKE);
                    cursorPaint.setStrokeWidth((float) (1 * this.density));
                    canvas.drawCircle((float) this.cursorX,
                            (float) cursorY,
                            (float) (6 * this.density),
                            cursorPaint);

                    modePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    modePaint.setStrokeWidth((float) (1 * this.density));
                    canvas.drawCircle((float) this.cursorX,
                            (float) cursorY,
                            (float) (5 * this.density),
                            modePaint);
                }
            }

            // Four rectangles cover the strips above, left of, right of and below imageRect. A new
            // Paint is made on each draw.
            if(maskFlag) {
                Paint p = new Paint();
                p.setColor(Color.BLACK);

                canvas.drawRect(0, 0, this.getWidth(), imageRect.top, p);
                canvas.drawRect(0, imageRect.top, imageRect.left, imageRect.bottom, p);
                canvas.drawRect(imageRect.right, imageRect.top, this.getWidth(), imageRect.bottom, p);
                canvas.drawRect(0, imageRect.bottom, this.getWidth(), this.getHeight(), p);
            }

            // Unlisted border values keep -1, which skips the border.
            int nBorderSrc = -1;
            switch (getBorder()) {
                case 1:// white
                    nBorderSrc = R.drawable.border_white_10;
                    break;
                case 2:// Gray
                    nBorderSrc = R.drawable.border_gray;
                    break;
                case 3:// Black
                    nBorderSrc = R.drawable.border_black;
                    break;
            }

            if (nBorderSrc != -1) {
                Drawable border = getResources().getDrawable(nBorderSrc);
                // Border extends 10 dp past the image on each side and uses system densityDpi, not
                // the scaledDensity used elsewhere.
                border.setBounds(new Rect(imageRect.left - convertDpToPixel(10), imageRect.top - convertDpToPixel(10),
                        imageRect.right + convertDpToPixel(10), imageRect.bottom + convertDpToPixel(10)));
                border.draw(canvas);
            }
        }
    }

    public int convertDpToPixel(float dp){
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Example: 10 dp at 480 dpi gives 10 * 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Restore To Drawing Bundle parameter
     *
     * @param parcelable
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // A non-Bundle state goes to super unchanged; a Bundle is unwrapped to the super state
        // saved under its own key.
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            setScale(bundle.getDouble("KEY_OF_SAVED_SCALE"));
            setOffsetX(bundle.getDouble("KEY_OF_SAVED_OFFSET_X"));
            setOffsetY(bundle.getDouble("KEY_OF_SAVED_OFFSET_Y"));
            parcelable = bundle.getParcelable("KEY_OF_SAVED_INSTANCE_STATE");
        }
        super.onRestoreInstanceState(parcelable);
    }

    /*************************
     * Save current drawing to a Bundle parameter
     *
     * @return A Bundle of saving parameter
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the super state so onRestoreInstanceState can hand it back to View.
        Bundle bundle = new Bundle();
        bundle.putDouble("KEY_OF_SAVED_SCALE", getScale());
        bundle.putDouble("KEY_OF_SAVED_OFFSET_X", getOffsetX());
        bundle.putDouble("KEY_OF_SAVED_OFFSET_Y", getOffsetY());
        bundle.putParcelable("KEY_OF_SAVED_INSTANCE_STATE", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        // Each size change recentres the cursor; adding the offset puts the drawn circle, not the
        // touch point, at the centre.
        cursorX = viewWidth / 2;
        cursorY = viewHeight / 2 + cursorOffsetDip * density;
        updateLayout();
        invalidate();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    //============================================
    //  Setters
    public void setBitmap(Bitmap bmp) {
        // A replacement of the same size keeps the layout, so zoom and pan hold; a new size
        // refits. Neither path redraws.
        if (bitmap == null) {
            bitmap = bmp;
            updateLayout();
        } else {
            if (bitmap.getWidth() == bmp.getWidth() &&
                    bitmap.getHeight() == bmp.getHeight()) {
                bitmap = bmp;
            } else {
                bitmap = bmp;
                updateLayout();
            }
        }
    }

    public void setCursorOffsetDip(double val) {
        // Moves cursorY by the change so the drawn circle stays still. Example: offset 0 to 50 at
        // density 2 adds 100 to cursorY, and the circle at cursorY - 100 does not move.
        cursorY += (val - cursorOffsetDip) * density;
        cursorOffsetDip = val;
    }

    public void setCursorRadiusDip(double val) {
        cursorRadiusDip = val;
    }

    public void setDefaultMarginDip(double val) {
        // Refits with the new margin; scale and offsets are kept.
        marginDip = val;
        updateLayout();
    }

    public void setMarkerBitmap(Bitmap val) {
        // Accepted only with the same size as the current bitmap, so it has to follow setBitmap;
        // anything else clears the marker.
        if (bitmap != null &&
                val != null &&
                bitmap.getWidth() == val.getWidth() &&
                bitmap.getHeight() == val.getHeight()) {
            markerBitmap = val;
            markerPaint = new Paint();
            markerPaint.setAntiAlias(true);
            markerPaint.setFilterBitmap(filterBitmap);
            markerPaint.setAlpha(127);
        } else {
            markerBitmap = null;
            markerPaint = null;
        }
    }

    public void setMode(int mode) {
        nCurMode = mode;
        // Modes 0, 4 and 8 hide the cursor and modes 5 to 8 show the marker layer; the switch
        // below also hides the cursor for any mode without a colour.
        if ((nCurMode == 0)||(nCurMode == 4)||(nCurMode == 8))
            showCursor = false;
        else
            showCursor = true;

        if ((nCurMode == 5)||(nCurMode == 6)||(nCurMode == 7)||(nCurMode == 8))
            showMarker = true;
        else
            showMarker = false;

        // Mode 1 and mode 6 share the same red.
        switch (nCurMode) {
            case 1:
                modePaint.setColor(Color.argb(150, 255, 0, 0));
                break;
            case 2:
                modePaint.setColor(Color.argb(150, 255, 0, 255));
                break;
            case 3:
                modePaint.setColor(Color.argb(150, 0, 255, 255));
                break;
            case 5:
                modePaint.setColor(Color.argb(150, 0, 0, 255));
                break;
            case 6:
                modePaint.setColor(Color.argb(150, 255, 0, 0));
                break;
            case 7:
                modePaint.setColor(Color.argb(150, 0, 0, 0));
                break;
            default:
                showCursor = false;
                break;
        }
    }

    /*****
     * Set offset X by Restore
     * @param val: offset value
     */
    public void setOffsetX(double val) {
        // Also driven by AnimationUpdater and onRestoreInstanceState; none of these setters
        // redraws.
        offsetX = val;
    }

    public void setOffsetY(double val) {
        offsetY = val;
    }

    public void setOriginalBitmap(Bitmap oriBitmap) {
        // Same size rule as the marker; a rejected or null bitmap also turns showOriginal off.
        if (bitmap != null &&
                oriBitmap != null &&
                bitmap.getWidth() == oriBitmap.getWidth() &&
                bitmap.getHeight() == oriBitmap.getHeight()) {
            originalBitmap = oriBitmap;
            originalPaint = new Paint();
            originalPaint.setAntiAlias(true);
            originalPaint.setFilterBitmap(filterBitmap);
            originalPaint.setAlpha(100);
        } else {
            originalBitmap = null;
            showOriginal = false;
            originalPaint = null;
        }
    }

    /***************
     * Set scale
     * <p>
     * Restore
     *
     * @param double val
     */
    public void setScale(double val) {
        scale = val;
    }

    public int getBorder(){
        return border;
    }

    public void setBorder(int border){
        this.border = border;
    }

    /**************************
     * AnimationUpdater Implement
     */
    final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
        final EraserImageView view;

        AnimationUpdater(EraserImageView view) {
            this.view = view;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animator) {
            try {
                view.setScale(((Float) animator.getAnimatedValue("scale")).floatValue());
                view.setOffsetX(((Float) animator.getAnimatedValue("offsetX")).floatValue());
                view.setOffsetY(((Float) animator.getAnimatedValue("offsetY")).floatValue());
                view.invalidate();
            } catch (Exception e) {
            }
        }
    }
}

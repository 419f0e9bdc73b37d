/*
 * Shows an image under a transform matrix that the user drags with one finger and pinch-zooms with
 * two, while keeping a crop rectangle covered by the image. onTouch drives a NONE/DRAG/ZOOM state
 * machine: each gesture restarts from a snapshot of the matrix and applies the change since the
 * gesture began. adjustBound then maps cropRect back into image coordinates and shifts the image
 * so that a crop edge lying past 0, srcImageWidth or srcImageHeight is pulled back onto the image
 * edge. After each change the untransformed image bounds are mapped into imageRect, so callers can
 * read where the image now sits in the view. setImageRect, setCropRect and
 * srcImageWidth/srcImageHeight have to be set before touches for the bound checks to mean
 * anything.
 */
package com.pelnobex.campusm.GUIElement;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelnobex.campusm.Dbg;

public class PinchZoomImageView extends ImageView implements View.OnTouchListener {

    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a drag or pinch begins; every MOVE restarts from it, so the
     * transform follows the total finger movement since the gesture began instead of adding up
     * per-event deltas.
     */
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
     /**
      * Results of the bound checks: which crop edge lies outside the image, and so which way the
      * image must shift; NONE_FIX means no shift.
      */
     public static final int NONE_FIX = 0;
    public static final int ADJUST_LEFT = 1;
    public static final int ADJUST_TOP = 2;
    public static final int ADJUST_RIGHT = 3;
    public static final int ADJUST_BOTTOM = 4;
    /**
     * Image size in the matrix's source coordinates, used as the right and bottom limits of the
     * bound checks; left at 0, the image counts as zero-sized on that axis.
     */
    public float srcImageWidth = 0;
    public float srcImageHeight = 0;
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing at the start of a pinch; the zoom factor is the current spacing divided by
     * this.
     */
    float oldDist = 1f;
    /**
     * Upper limit for getScale() during a pinch; minScale is the lower one and can be changed
     * through setMinScale.
     */
    private static final float MAX_SCALE = 3.0f;

    private static final String TAG = "Touch";
    /**
     * On-screen bounds of the image, recomputed from srcImageRect after each matrix change;
     * srcImageRect holds the untransformed bounds, and cropRect is in view coordinates, which is
     * why the checks map it through the inverse matrix.
     */
    private Rect imageRect = new Rect();
    private Rect srcImageRect = new Rect();
    private Rect cropRect = new Rect();

    private float minScale =0.5f;

    public PinchZoomImageView(Context context) {
        super(context);
        initialize();
    }

    public PinchZoomImageView(Context context, AttributeSet attr) {
        super(context, attr);
        initialize();
    }

    private void initialize() {
        // setImageMatrix only takes effect with the MATRIX scale type.
        this.setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        view.setScaleType(ScaleType.MATRIX);

        Dbg.d("ImageCropper", "Scale" + getScale());

        // handle touch events here
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_UP:
        // Lifting any finger ends the gesture; after a pinch the remaining finger does not drag
        // until a new ACTION_DOWN.
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            Log.d(TAG, "oldDist=" + oldDist);
            // A spacing of 5 px or less is ignored, so a near-zero oldDist is never used as the
            // divisor of the zoom factor.
            if (oldDist > 5f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {

                matrix.set(savedMatrix);

                // The snapshot is bounded before the drag offset is added; the translated result
                // is bounded again after the switch.
                adjustBound();
                // create the transformation in the matrix of points
                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

            } else if (mode == ZOOM) {

                // pinch zooming
                float newDist = spacing(event);
                if (newDist > 5f) {

                    matrix.set(savedMatrix);
                    // Example: fingers 100 px apart at the start and 150 px now give scale 1.5,
                    // applied to the snapshot about the initial midpoint.
                    float scale = (newDist / oldDist);

                    adjustBound();
                    // scale > 1 zooms in, scale < 1 zooms out, clamped to [minScale, MAX_SCALE]
                    if (getScale() * scale > minScale && getScale() * scale < MAX_SCALE) {
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                    else if (getScale() * scale < minScale) {
                        matrix.postScale(minScale / getScale(),
                            minScale / getScale(), mid.x, mid.y);

                    } else if (getScale() * scale > MAX_SCALE) {

                        // The factor MAX_SCALE / getScale() lands exactly on the limit: at
                        // getScale() 2 and scale 2 the product 4 exceeds 3, so 1.5 is applied,
                        // giving 3.
                        matrix.postScale(MAX_SCALE / getScale(), MAX_SCALE / getScale(), mid.x,
                            mid.y);
                    }
                }
            }

            break;
        }

        // Final clamp on whatever this event produced, including plain DOWN and UP, before the
        // matrix is shown and imageRect refreshed.
        adjustBound();

        view.setImageMatrix(matrix);
        applyMatrixToImageRect();
        return true; // indicate event was handled
    }

    /**
     * Both axes are checked against the matrix as it stands on entry; shifting one axis is
     * followed by a recheck and shift of the other, because each shift is computed from the crop
     * rect mapped through the current matrix.
     */
    private void adjustBound() {
        int v1 = doVerticalBoundCheck(), v2;
        int h1 = doHorizontalBoundCheck(), h2;

        if (v1 != NONE_FIX)
        {
            verticalAdjust(v1);
            h2 = doHorizontalBoundCheck();
            horizontalAdjust(h2);
        }

        if (h1 != NONE_FIX)
        {
            horizontalAdjust(h1);
            v2 = doVerticalBoundCheck();
            verticalAdjust(v2);
        }

    }

    /**
     * Maps cropRect into image coordinates and shifts the image by the overhang times getScale().
     * For ADJUST_TOP at scale 2 with a mapped top of -10, yAmount is -20 and the image moves 20 px
     * up so its top meets the crop top. For ADJUST_BOTTOM the expression reduces to
     * (srcImageHeight - mapped bottom) * scale: height 400 and bottom 410 at scale 2 give -20, and
     * the image moves 20 px down. Top rounds, bottom truncates toward zero; other values leave the
     * matrix alone.
     */
    private void verticalAdjust(int type) {
        Matrix invMatrix = new Matrix();
        matrix.invert(invMatrix);
        int yAmount = 0;

        RectF cropRectF = new RectF(cropRect);
        invMatrix.mapRect(cropRectF);
        if (type == ADJUST_TOP)
        {
            yAmount = Math.round(cropRectF.top * getScale());
            matrix.postTranslate(0, yAmount);
        } else if (type == ADJUST_BOTTOM)
        {
            yAmount = (int) ((cropRect.bottom + (srcImageHeight - cropRect.bottom) - cropRectF.bottom) * getScale());
            matrix.postTranslate(0, -yAmount);
        }

    }

    /**
     * Horizontal twin of verticalAdjust: ADJUST_LEFT moves the image left by the mapped left
     * overhang times getScale(), ADJUST_RIGHT moves it right by (mapped right - srcImageWidth)
     * times getScale().
     */
    private void horizontalAdjust(int type) {
        Matrix invMatrix = new Matrix();
        matrix.invert(invMatrix);
        int xAmount = 0;

        RectF cropRectF = new RectF(cropRect);
        invMatrix.mapRect(cropRectF);
        if (type == ADJUST_LEFT)
        {
            xAmount = Math.round(cropRectF.left * getScale());
            matrix.postTranslate(xAmount, 0);
        } else if (type == ADJUST_RIGHT)
        {
            xAmount = (int) ((cropRect.right + (srcImageWidth - cropRect.right) - cropRectF.right) * getScale());
            matrix.postTranslate(-xAmount, 0);
        }

    }

    /**
     * Tests the crop rect in image coordinates; the bottom limit reduces to srcImageHeight. When
     * both edges overhang, ADJUST_TOP wins.
     */
    private int doVerticalBoundCheck() {
        boolean bounded_top = false, bounded_bottom = false;
        Matrix invMatrix = new Matrix();
        matrix.invert(invMatrix);
        RectF cropRectF = new RectF(cropRect);

        invMatrix.mapRect(cropRectF);

        if (cropRectF.top < 0) {
            bounded_top = true;
        }
        if (cropRectF.bottom > cropRect.bottom + (srcImageHeight - cropRect.bottom)) {
            bounded_bottom = true;
        }

        return bounded_top ? ADJUST_TOP : bounded_bottom ? ADJUST_BOTTOM : NONE_FIX;
    }

    /**
     * Same test across the width; ADJUST_LEFT wins when both sides overhang.
     */
    private int doHorizontalBoundCheck() {
        boolean bounded_left = false, bounded_right = false;
        Matrix invMatrix = new Matrix();
        matrix.invert(invMatrix);

        RectF cropRectF = new RectF(cropRect);

        invMatrix.mapRect(cropRectF);

        if (cropRectF.left < 0) {
            bounded_left = true;
        }
        if (cropRectF.right > cropRect.right + (srcImageWidth - cropRect.right)) {
            bounded_right = true;
        }
        return bounded_left ? ADJUST_LEFT : bounded_right ? ADJUST_RIGHT : NONE_FIX;
    }

    public float getTranslateX() {
        return getValue(matrix, Matrix.MTRANS_X);
    }

    public float getTranslateY() {
        return getValue(matrix, Matrix.MTRANS_Y);
    }

    /**
     * Scales about the view origin, then shifts so that view point (x, y) lands at the view
     * centre: for width 100, scale 2 and x 80, the point goes 80 → 160 → 110 → 50. Half-width and
     * half-height use integer division, and no clamping or bound check is done.
     */
    public void zoomTo(float scale, float x, float y) {
        matrix.postScale(scale, scale);
        matrix.postTranslate(-(getWidth() * scale - getWidth()) / 2, -(getHeight() * scale - getHeight()) / 2);
        matrix.postTranslate(-(x - getWidth() / 2) * scale, 0);
        matrix.postTranslate(0, -(y - getHeight() / 2) * scale);

        setImageMatrix(matrix);
        applyMatrixToImageRect();
    }

    /**
     * Assigns a new Rect each time, so a Rect passed to setImageRect stops tracking the image
     * after the first matrix change.
     */
    private void applyMatrixToImageRect() {
        RectF mappedRectF = new RectF(srcImageRect);
        matrix.mapRect(mappedRectF);
        // Edges are truncated to int.
        imageRect = new Rect((int) mappedRectF.left, (int) mappedRectF.top, (int) mappedRectF.right, (int) mappedRectF.bottom);

    }

    /**
     * Shifts by a view-space delta without the bound check.
     */
    public void panTo(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
        applyMatrixToImageRect();
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        // Reads pointers 0 and 1 only; onTouch calls this on POINTER_DOWN or in ZOOM mode, when at
        // least two pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public Rect getImageRect() {
        return imageRect;
    }

    /**
     * Keeps the given Rect as imageRect and a copy as srcImageRect, the untransformed bounds
     * mapped on every change.
     */
    public void setImageRect(Rect imageRect) {
        this.imageRect = imageRect;
        this.srcImageRect = new Rect(imageRect);

    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Stores the caller's Rect itself, so later changes to it are seen by the next bound check.
     */
    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    /**
     * Gets the Value from the Matrix.
     * 
     * Let the value be a typical M, then the matrix scheme is:
     * 
     * | MSCALE_X MSKEW_X MTRANS_X | | MSKEW_Y MSCALE_Y MTRANS_Y | | MPERSP_0 MPERSP_1 MPERSP_2 |
     * 
     * @param matrix
     * @param whichValue
     *            Matrix.MTRANS_X .. Y .. etc
     * @return Value of element in Matrix
     */
    private float getValue(Matrix matrix, int whichValue) {
        float[] mMatrixValues = new float[9];

        matrix.getValues(mMatrixValues);

        return mMatrixValues[whichValue];
    }

    /**
     * Back to identity; imageRect is not recomputed here.
     */
    public void resetMatrix() {
        matrix.reset();
        setImageMatrix(matrix);

    }

    /**
     * Reads the x scale entry only, which equals the zoom factor while scaling stays uniform and
     * unrotated, as every scale applied in this class is.
     */
    public float getScale() {
        return getValue(matrix, Matrix.MSCALE_X);
    }

    public void setMinScale(float min) {
        minScale = min;

    }

    public float getMinScale() {
        return minScale;
    }

    /**
     * Maps cropRect forward through the current matrix into a new RectF; cropRect itself is
     * unchanged.
     */
    public RectF getInversCropRect() {
        RectF cropRectF = new RectF(cropRect);
        matrix.mapRect(cropRectF);
        return cropRectF;
    }

    /**
     * Fits a rect the size of the drawable at the current scale, centred, into viewRect, and
     * replaces this.matrix with that mapping, dropping any earlier translation. Throws if no
     * drawable is set, and imageRect is not refreshed.
     */
    public void adjustToViewCenter(RectF viewRect) {
        float drawableWidth = getDrawable().getIntrinsicWidth() * getScale();
        float drawableHeight = getDrawable().getIntrinsicHeight() * getScale();

        RectF drawRect = new RectF(0, 0, drawableWidth, drawableHeight);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(drawRect, viewRect, Matrix.ScaleToFit.CENTER);
        this.setImageMatrix(matrix);
        this.matrix.set(matrix);

    }

    /**
     * Unlike adjustToViewCenter, composes the fit-centre mapping after the existing transform
     * instead of replacing it.
     */
    public void adjustToView(RectF drawingRect, RectF viewRect) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(drawingRect, viewRect, Matrix.ScaleToFit.CENTER);
        this.matrix.postConcat(matrix);
        this.setImageMatrix(this.matrix);

    }

}

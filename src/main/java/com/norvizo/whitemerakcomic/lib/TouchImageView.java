/*
 * Keeps one Matrix that maps the drawable onto the view. fitImage resets the Matrix to a centred
 * fit whenever the drawable or the view size changes, the scale listener multiplies it around the
 * pinch focus, and drags translate it. After each scale or drag, fixTranslation shifts it back so
 * a side smaller than the view is centred and a larger side covers the view. canScrollHorizontally
 * reads the same matrix so that a parent can tell whether a drag pans the image or belongs to it.
 */
package com.norvizo.whitemerakcomic.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image to the view, zooms it with a pinch (up to 4 times) and pans it
 * with a drag. The image never leaves the view's edges.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix = new Matrix();
    private float[] values = new float[9];
    /**
     * Zoom relative to the fitted size, not the matrix scale: 1 is what fitImage leaves, so
     * onScale's clamp caps the enlargement at MAX_ZOOM times the fit.
     */
    private float zoom = 1f;
    private PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                // The zoom is clamped first and the factor is taken from it, so zoom and matrix
                // stay in step. For example, at zoom 3.5 a pinch factor of 2 gives newZoom 4 and a
                // factor of about 1.14.
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * The pager (PostView) turns the page only when this is false for the drag's direction.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        return canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return false;
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float imageWidth = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        // The one-pixel slack absorbs float rounding, so a fitted image reports that it cannot
        // scroll.
        if (imageWidth <= getWidth() + 1)
            return false;
        if (direction < 0)
            return transX < -1;
        // For example, with a view 1000 wide and an image 2000 wide at transX -500, both
        // directions scroll: -500 < -1 and 1500 > 1001.
        return transX + imageWidth > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Follow the finger that stays down.
                int other = index == 0 ? 1 : 0;
                last.set(event.getX(other), event.getY(other));
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch, onScale already moves the image, so panning is skipped. last
                // still updates, so the first move after the pinch does not jump.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    fixTranslation();
                }
                last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // The super constructor may set a drawable before the fields exist.
        if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0)
            return;
        RectF imageRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio, fits the whole image inside the view and centres it; this
        // is the zoom 1 baseline.
        matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Centres a side smaller than the view and keeps a larger side against the edges.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        matrix.getValues(values);
        float dx = fixTrans(values[Matrix.MTRANS_X], getWidth(), drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        float dy = fixTrans(values[Matrix.MTRANS_Y], getHeight(), drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift to add to trans. For a view of 1000: content 600 at trans 0 gives 200,
     * which centres it; content 2000 at trans 100 gives -100; content 2000 at trans -1200 gives
     * 200, which puts its right edge on the view's.
     */
    private float fixTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize)
            return (viewSize - contentSize) / 2 - trans;
        if (trans > 0)
            return -trans;
        if (trans < viewSize - contentSize)
            return viewSize - contentSize - trans;
        return 0;
    }
}

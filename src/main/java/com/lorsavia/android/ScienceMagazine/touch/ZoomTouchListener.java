package com.lorsavia.android.ScienceMagazine.touch;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Pinch zoom and pan of a replica page image. While the image is not zoomed, one-finger touches
 * are handed on to the gallery (in its own coordinates), so it still scrolls, flings and reports
 * taps; a second finger starts the zoom. While zoomed, a finger pans the image inside the view.
 */
public class ZoomTouchListener implements View.OnTouchListener {

    /**
     * Told when the image gets zoomed in or back to its fitted size, and when a zoomed image is
     * dragged or rescaled.
     */
    public interface ZoomDelegate {
        void onZoomIn();
        void onZoomOut();
        void onDrag();
        void onMatrixChange();
    }

    private static final float FLING_MIN_DISTANCE_DIP = 40f;
    private static final float FLING_MIN_VELOCITY_DIP = 200f;
    private static final float MAX_ZOOM = 4f;
    private static final float MIN_PINCH_DISTANCE_DIP = 10f;

    private final ImageView imageView;
    private final View gallery;
    private final ZoomDelegate delegate;
    private final float density = Resources.getSystem().getDisplayMetrics().density;

    private final Matrix matrix = new Matrix();
    private final Matrix startMatrix = new Matrix();
    private ImageView.ScaleType fittedScaleType;
    private float fittedScale;
    private float startDistance;
    private float midX;
    private float midY;
    private float lastX;
    private float lastY;
    private boolean zoomed;
    private boolean pinching;
    private boolean passing;

    /**
     * @param gallery  receives the touches of the unzoomed image (may be null)
     * @param delegate told about zoom changes (may be null)
     */
    public ZoomTouchListener(ImageView imageView, View gallery, ZoomDelegate delegate) {
        this.imageView = imageView;
        this.gallery = gallery;
        this.delegate = delegate;
    }

    /**
     * A page-turning fling: mostly horizontal, long enough and fast enough.
     */
    public static boolean isFling(MotionEvent e1, MotionEvent e2, float velocityX) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float density = Resources.getSystem().getDisplayMetrics().density;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        return Math.abs(dx) > FLING_MIN_DISTANCE_DIP * density && Math.abs(dx) > Math.abs(dy)
                && Math.abs(velocityX) > FLING_MIN_VELOCITY_DIP * density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                pinching = false;
                passing = !zoomed;
                if (passing) {
                    passOn(v, event, event.getAction());
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (!pinching && event.getPointerCount() == 2
                        && spacing(event) > MIN_PINCH_DISTANCE_DIP * density
                        && imageView.getDrawable() != null) {
                    if (passing) {
                        passOn(v, event, MotionEvent.ACTION_CANCEL);
                        passing = false;
                    }
                    if (!zoomed) {
                        useMatrix();
                    }
                    startMatrix.set(matrix);
                    startDistance = spacing(event);
                    midX = (event.getX(0) + event.getX(1)) / 2;
                    midY = (event.getY(0) + event.getY(1)) / 2;
                    pinching = true;
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (passing) {
                    passOn(v, event, event.getAction());
                }
                else if (pinching && event.getPointerCount() >= 2) {
                    pinch(event);
                }
                else if (zoomed) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                    lastX = event.getX();
                    lastY = event.getY();
                    if (delegate != null) {
                        delegate.onDrag();
                    }
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                if (pinching) {
                    pinching = false;
                    if (zoomed && currentScale() <= fittedScale * 1.01f) {
                        zoomOut();
                    }
                }
                // the finger still down goes on panning from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (passing) {
                    passOn(v, event, event.getAction());
                }
                passing = false;
                pinching = false;
                return true;
        }
        return false;
    }

    /** Back to the fitted, unzoomed image (the view got another image). */
    public void reset() {
        if (zoomed) {
            zoomOut();
        }
        passing = false;
        pinching = false;
    }

    private void pinch(MotionEvent event) {
        float startScale = scaleOf(startMatrix);
        float scale = startScale * spacing(event) / startDistance;
        scale = Math.max(fittedScale, Math.min(fittedScale * MAX_ZOOM, scale));
        matrix.set(startMatrix);
        matrix.postScale(scale / startScale, scale / startScale, midX, midY);
        applyMatrix();
        if (!zoomed && scale > fittedScale * 1.01f) {
            zoomed = true;
            if (delegate != null) {
                delegate.onZoomIn();
            }
        }
        else if (zoomed && delegate != null) {
            delegate.onMatrixChange();
        }
    }

    /** Switches the image to matrix scaling, starting from the fitted matrix. */
    private void useMatrix() {
        fittedScaleType = imageView.getScaleType();
        matrix.set(imageView.getImageMatrix());
        fittedScale = scaleOf(matrix);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    private void zoomOut() {
        zoomed = false;
        if (fittedScaleType != null) {
            imageView.setScaleType(fittedScaleType);
        }
        if (delegate != null) {
            delegate.onZoomOut();
        }
    }

    /**
     * Keeps the image covering the view: no gap at an edge while the image is larger than the
     * view, centred while it is smaller.
     */
    private void applyMatrix() {
        if (imageView.getDrawable() != null) {
            RectF rect = new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(),
                    imageView.getDrawable().getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(correction(rect.left, rect.right, imageView.getWidth()),
                    correction(rect.top, rect.bottom, imageView.getHeight()));
        }
        imageView.setImageMatrix(matrix);
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private float currentScale() {
        return scaleOf(matrix);
    }

    private static float scaleOf(Matrix m) {
        float[] values = new float[9];
        m.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Hands the touch to the gallery, moved into the gallery's coordinates (the page moves while
     * the gallery scrolls, so the offset is taken on every event).
     */
    private void passOn(View v, MotionEvent event, int action) {
        if (gallery == null) {
            return;
        }
        float offsetX = 0;
        float offsetY = 0;
        View current = v;
        while (current != null && current != gallery) {
            offsetX += current.getLeft() - current.getScrollX();
            offsetY += current.getTop() - current.getScrollY();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        MotionEvent copy = MotionEvent.obtain(event);
        copy.setAction(action);
        copy.offsetLocation(offsetX, offsetY);
        gallery.onTouchEvent(copy);
        copy.recycle();
    }

}

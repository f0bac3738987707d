/*
 * A Gallery that moves by at most one item per fling and forwards taps and zoom callbacks to a
 * delegate. The Gallery's own gesture handling calls the listener methods here; onDown records the
 * selected position, and onFling steps one item from it. The setSelection overrides keep that
 * position in step with programmatic changes, and userChangedSelection marks selections made by a
 * user fling until a caller resets it.
 */
package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lorsavia.android.ScienceMagazine.touch.ZoomTouchListener;

public class ImageGallery extends Gallery implements GestureDetector.OnGestureListener,
        ZoomTouchListener.ZoomDelegate {
    private static final String TAG = "ImageGallery";

    /**
     * Index the next fling steps from; updated by onDown, onFling and both setSelection overrides.
     */
    private int position;

    /**
     * Set by a user fling and never cleared here; callers reset it through the setter.
     */
    private boolean userChangedSelection = false;

    public interface ImageGalleryDelegate {

        public boolean didTapImage(MotionEvent motion);
        public void onZoomIn();
        public void onZoomOut();
        public void onDrag();
        public void onMatrixChange();

    }

    private ImageGalleryDelegate delegate;

    public ImageGallery(Context context) {
        super(context);
        // An activity that implements the delegate interface becomes the delegate automatically;
        // otherwise setDelegate must be called or taps and zoom events are dropped.
        if(context instanceof ImageGalleryDelegate) {
            delegate = (ImageGalleryDelegate) context;
        }
    }

    public ImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(context instanceof ImageGalleryDelegate) {
            delegate = (ImageGalleryDelegate) context;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(e1 == null || e2 == null) {
            return false;
        }

        // Only gestures ZoomTouchListener.isFling accepts count as item flings; others fall
        // through as unconsumed.
        if(!ZoomTouchListener.isFling(e1, e2, velocityX)) {
            return false;
        }

        // clamp the velocity to +/-1
        velocityX = velocityX > 0 ? 1 : -1;
        super.onFling(e1, e2, velocityX, velocityY);

        // A drag by finger moves the selection without setSelection, so the step starts from the
        // item selected when the finger went down (onDown), not from the one the drag reached.
        // A rightward fling selects the previous item. Position stays within 0 to getCount()-1,
        // and a fling at either end is still consumed.
        if(e2.getX() > e1.getX()) {
            if(position > 0) {
                position--;
                setSelection(position);
                userChangedSelection = true;
            }
        }
        else {
            // Example: with 5 items, a leftward fling from position 3 selects 4; another from 4
            // leaves it at 4.
            if(position < getCount() - 1) {
                position++;
                setSelection(position);
                userChangedSelection = true;
            }
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Recording the selection here gives each fling a fixed starting point however far the
        // finger dragged.
        position = getSelectedItemPosition();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Returns the delegate's answer, so the delegate decides whether the tap is consumed; false
     * when there is none.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(delegate != null) {
            return delegate.didTapImage(e);
        }
        else {
            return false;
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void destroy() {
        View v = getSelectedView();
        // Only the currently selected child is destroyed; other children are left alone.
        if(v != null && v instanceof WSImageView) {
            ((WSImageView)v).destroy();
        }
    }

    public void setDelegate(ImageGalleryDelegate newDelegate) {
        delegate = newDelegate;
    }

    public ImageGalleryDelegate getDelegate() {
        return delegate;
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Storing the position after the base call keeps later flings stepping from the
        // programmatic selection.
        super.setSelection(position, animate);
        this.position = position;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        this.position = position;
    }

    public void setUserChangedSelection(boolean userChangedSelection) {
        this.userChangedSelection = userChangedSelection;
    }

    public boolean isUserChangedSelection() {
        return userChangedSelection;
    }


    @Override
    public void onZoomIn() {
        if(delegate != null) {
            delegate.onZoomIn();
        }
    }

    @Override
    public void onZoomOut() {
        if(delegate != null) {
            delegate.onZoomOut();
        }
    }

    @Override
    public void onDrag() {
        if(delegate != null) {
            delegate.onDrag();
        }
    }

    @Override
    public void onMatrixChange() {
        if(delegate != null) {
            delegate.onMatrixChange();
        }

    }

    /**
     * Returns the gallery to the recorded position, for example after a drag that did not become a
     * fling.
     */
    public void snapToSelection() {
        this.setSelection(position);
    }
}

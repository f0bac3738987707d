/*
 * A WebView for article text that turns horizontal swipes into moves to the previous or next
 * article. Touch events go first to a GestureDetector that reports back to this view, and only
 * reach the WebView when the detector does not consume them; setting listenForFlings to false
 * bypasses the detector entirely.
 */
package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.lorsavia.android.ScienceMagazine.activities.ArticleActivity;

public class ArticleView extends WebView implements GestureDetector.OnGestureListener {
    private static final String TAG = "ArticleView";

    /**
     * Minimum horizontal travel, in pixels, between the down and up events for a fling to change
     * article.
     */
    private final float flingThreshold = 5.0f;

    private GestureDetector gestureDetector = null;

    private boolean listenForFlings = true;

    public ArticleView(Context context) {
        super(context);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        gestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // if we're disabling flings just pass the move on to the webview
        if (!listenForFlings) {
            return super.onTouchEvent(event);
        }

        boolean webViewConsumedEvent = false;
        boolean gestureDetectorConsumedEvent = false;

        try {
            // Returns onDown's false for a down event, so the WebView still receives it and
            // ordinary scrolling keeps working.
            gestureDetectorConsumedEvent = gestureDetector.onTouchEvent(event);
        } catch (NullPointerException e) {
            // ignore the touch event if the gesture detector fails on it
        }

        if (!gestureDetectorConsumedEvent) {
            webViewConsumedEvent = super.onTouchEvent(event);
        }

        return gestureDetectorConsumedEvent || webViewConsumedEvent;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!listenForFlings) {
            return false;
        }

        if (e1 == null || e2 == null) {
            return false;
        }

        // only mostly horizontal moves beyond the threshold count as a swipe

        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();

        // Example: a travel of -120 across and 30 down passes and shows the next article; 4
        // across, or 40 across with 60 down, is ignored.
        if (Math.abs(deltaX) <= flingThreshold || Math.abs(deltaX) < Math.abs(deltaY)) {
            return false;
        }

        // The view must be hosted by ArticleActivity, or this cast fails.
        ArticleActivity currentActivity = (ArticleActivity) getContext();

        if (deltaX > 0) {
            currentActivity.showPreviousArticle();
        }
        else {
            currentActivity.showNextArticle();
        }

        // Consuming the fling keeps the ending event away from the WebView.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean isListenForFlings() {
        return listenForFlings;
    }

    public void setListenForFlings(boolean listenForFlings) {
        this.listenForFlings = listenForFlings;
    }

}

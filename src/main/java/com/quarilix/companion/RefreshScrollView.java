/*
 * Adds a pull-down gesture to a ScrollView. When the user drags downward past a fixed distance
 * while the view is scrolled to the top, the listener's onRefresh runs once per touch. Normal
 * scrolling still happens, because every event is passed to ScrollView as well.
 */
package com.quarilix.companion;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class RefreshScrollView extends ScrollView {

    public interface OnRefreshListener { void onRefresh(); }

    private OnRefreshListener listener;
    /**
     * Set to -1 between gestures so a move event without a preceding down cannot trigger a
     * refresh.
     */
    private float downY = -1f;
    private boolean fired = false;

    public RefreshScrollView(Context context) { super(context); }

    public void setOnRefreshListener(OnRefreshListener l) { this.listener = l; }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                fired = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Fire once per gesture when pulled down far enough while at the top
                if (downY >= 0f && !fired && getScrollY() == 0) {
                    float dy = ev.getY() - downY;
                    // Measured in pixels from the touch-down point; a touch starting at y=100
                    // fires once it reaches y=321 or below.
                    if (dy > 220f) {
                        fired = true;
                        if (listener != null) listener.onRefresh();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1f;
                fired = false;
                break;
        }
        // Always delegated, so the refresh check never swallows scroll or fling handling.
        return super.onTouchEvent(ev);
    }
}

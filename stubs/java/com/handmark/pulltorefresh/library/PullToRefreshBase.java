/* Stand-in for Android-PullToRefresh's PullToRefreshBase (library not served by any registry):
   a vertical LinearLayout holding one refreshable view. A drag that starts with the view scrolled
   to its top (or bottom) and pulls further than 64dp starts a refresh in the allowed direction,
   calling OnRefreshListener2; onRefreshComplete ends it. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only three modes here. The library's Mode also has DISABLED and MANUAL_REFRESH_ONLY, which
     * this stub lacks.
     */
    public enum Mode {
        /** Pull down from the top only (the default). */
        PULL_FROM_START,
        /** Pull up from the bottom only. */
        PULL_FROM_END,
        BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final float pullThreshold;
    /**
     * Always starts as PULL_FROM_START. Unlike the library, this stub ignores a ptrMode attribute
     * in XML, so only setMode changes the mode.
     */
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    private float downY;
    private boolean downAtStart;
    private boolean downAtEnd;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pullThreshold = 64 * getResources().getDisplayMetrics().density;
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the wrapped view; called once from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Shows or hides the "refreshing" indicator of the given end. */
    protected abstract void showRefreshingIndicator(boolean fromStart, boolean show);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            showRefreshingIndicator(true, false);
            showRefreshingIndicator(false, false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // the list sees the release first; the refresh starts after it, as after a release animation
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtStart = !refreshableView.canScrollVertically(-1);
                downAtEnd = !refreshableView.canScrollVertically(1);
                break;
            case MotionEvent.ACTION_UP: {
                float dy = ev.getY() - downY;
                if (!refreshing && onRefreshListener != null) {
                    if (dy > pullThreshold && downAtStart && mode != Mode.PULL_FROM_END) {
                        startRefresh(true);
                    } else if (-dy > pullThreshold && downAtEnd && mode != Mode.PULL_FROM_START) {
                        startRefresh(false);
                    }
                }
                break;
            }
            default:
                break;
        }
        return handled;
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        showRefreshingIndicator(fromStart, true);
        if (fromStart) {
            onRefreshListener.onPullDownToRefresh(this);
        } else {
            onRefreshListener.onPullUpToRefresh(this);
        }
    }
}

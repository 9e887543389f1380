/*
 * Lays adapter items out left to right and scrolls them horizontally, keeping as children only the
 * items that overlap the visible width. Gestures only move the target offset nextX or start a
 * Scroller fling, then request layout. onLayout clamps nextX to 0..maxX, moves children that
 * scrolled off into a reuse queue, fetches new ones at either end and places them from
 * displayOffset. maxX stays unbounded until the last item is fetched.
 */
package com.brivolia.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 横向滚动的列表：按 adapter 从左到右排列子项，可拖动和快速滑动，移出屏幕的子项会被复用；
 * 点击子项回调 OnItemClickListener。数据变化（notifyDataSetChanged）后从头重新显示。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/** 屏幕上最左子项的前一个位置 */
	private int leftViewIndex = -1;
	/** 屏幕上最右子项的后一个位置 */
	private int rightViewIndex = 0;
	/**
	 * Scroll offset applied at the last layout; nextX is the offset the next layout should reach.
	 */
	private int currentX;
	private int nextX;
	/**
	 * No right limit applies until the last item has been measured.
	 */
	private int maxX = Integer.MAX_VALUE;
	/** 最左子项相对控件左边的偏移（≤0） */
	private int displayOffset = 0;
	private boolean dataChanged = false;
	/**
	 * Views removed from either end wait here and go back to adapter.getView as convertView for
	 * any position.
	 */
	private final Queue<View> recycledViews = new LinkedList<View>();
	private Scroller scroller;
	private GestureDetector gestureDetector;

	/**
	 * Both notifications only set a flag, and onLayout does the actual reset inside a layout pass.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			invalidate();
			requestLayout();
		}
	};

	private final Runnable requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling; returning true lets the detector track the rest
				// of the gesture.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Only a mostly horizontal drag stops the parent from taking over the touch
				// stream.
				if (getParent() != null && Math.abs(distanceX) > Math.abs(distanceY)) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous X minus the current one, so dragging the finger left
				// raises nextX and moves the content left.
				nextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated so a leftward swipe scrolls forward, and the fling is
				// bounded to 0..maxX.
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						// The child index maps to an adapter position after leftViewIndex; e.g.
						// leftViewIndex 4 and the third child (i = 2) give position 7.
						int position = leftViewIndex + 1 + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	private void resetPosition() {
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller.forceFinished(true);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old observer stops the previous adapter's changes from flagging this
		// view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		resetPosition();
		// Old children and the reuse queue are dropped, not recycled, because they came from the
		// previous adapter.
		removeAllViewsInLayout();
		recycledViews.clear();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// 横向列表不支持选中项
		return null;
	}

	@Override
	public void setSelection(int position) {
		// 横向列表不支持选中项
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 高度不固定时取第一个子项的高度
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
				&& adapter.getCount() > 0) {
			// Measures item 0 with a pooled view, then returns that view to the queue so the first
			// layout can reuse it.
			View child = adapter.getView(0, recycledViews.poll(), this);
			measureItem(child, MeasureSpec.getSize(heightMeasureSpec),
					MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED);
			recycledViews.offer(child);
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				// e.g. a 60 px item with 10 px padding on both sides gives 80, which an AT_MOST of
				// 70 caps to 70.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		if (dataChanged) {
			dataChanged = false;
			// Every child is pooled and the offsets reset, so changed data redraws from position
			// 0.
			resetPosition();
			for (int i = 0; i < getChildCount(); i++) {
				recycledViews.offer(getChildAt(i));
			}
			removeAllViewsInLayout();
		}
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}

		// Moving nextX from 100 to 130 gives a dx of -30, which shifts every child 30 px left.
		// Removal runs first so its views can feed the fill, and the fill runs before positioning
		// so new children get laid out.
		int dx = currentX - nextX;
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		currentX = nextX;

		if (!scroller.isFinished()) {
			post(requestLayoutRunnable);
		}
	}

	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		// addViewInLayout adds the view without requesting another layout; position -1 appends and
		// 0 prepends.
		addViewInLayout(child, viewPos, params, true);
		measureItem(child, getHeight() - getPaddingTop() - getPaddingBottom(), false);
	}

	private void measureItem(View child, int availableHeight, boolean unspecifiedHeight) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}
		// Only a positive width is measured exactly; WRAP_CONTENT and MATCH_PARENT both measure at
		// natural width.
		int widthSpec = params.width > 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (unspecifiedHeight) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else if (params.height == LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void fillList(int dx) {
		int edge = 0;
		// Edges are read before the shift, which is why each fill condition adds dx; with no
		// children both edges start at 0.
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, int dx) {
		while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = adapter.getView(rightViewIndex, recycledViews.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();
			if (rightViewIndex == adapter.getCount() - 1) {
				// The scroll offset at which the last item's right edge meets the view's right
				// edge; e.g. 1500 px of items in a 1080 px view from offset 0 gives 420, and it is
				// 0 when everything fits.
				maxX = Math.max(0, currentX + rightEdge - getWidth());
			}
			rightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, int dx) {
		while (leftEdge + dx > 0 && leftViewIndex >= 0) {
			View child = adapter.getView(leftViewIndex, recycledViews.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			leftViewIndex--;
			// The prepended child sits before the old first child, so the starting x moves left by
			// its width.
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The next child becomes the first, so the starting x advances by the removed width.
			displayOffset += child.getMeasuredWidth();
			recycledViews.offer(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycledViews.offer(child);
			removeViewInLayout(child);
			// Decremented so the removed item is fetched again when scrolling back.
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() == 0) {
			return;
		}
		displayOffset += dx;
		int left = displayOffset;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, top, left + width, top + child.getMeasuredHeight());
			left += width;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		// The detector sees every event even when a child has handled it, so drags that start on
		// clickable items still scroll.
		handled |= gestureDetector.onTouchEvent(ev);
		return handled;
	}
}

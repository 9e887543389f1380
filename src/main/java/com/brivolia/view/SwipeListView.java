/*
 * ListView whose rows slide left to reveal their last child. dispatchTouchEvent sees every gesture
 * before normal handling. On down it finds the row under the finger and either collapses an open
 * row, swallowing the whole gesture, or records that row's trailing width. A mostly horizontal
 * move beyond touch slop becomes a swipe that scrolls the row directly, and on release the row
 * snaps open or shut. Only openedItem is remembered, so at most one row stays open.
 */
package com.brivolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * 可左滑露出删除按钮的列表。
 * 每行是一个横向布局：左边内容铺满整行，最后一个子 View（如删除按钮）排在屏幕右边外。
 * 横向左滑时整行跟着滚动，松手时滑过右侧按钮一半宽就停在展开状态，否则收回；
 * 同一时间只展开一行，点其他位置先收回展开的行。删除后调 deleteItem 把该行复位。
 */
public class SwipeListView extends ListView {
	private int touchSlop;
	private float downX, downY;
	/** 当前手指下的行 */
	private View touchedItem;
	/** 当前展开的行 */
	private View openedItem;
	/** 当前行右侧按钮的宽度，0 表示不能滑 */
	private int rightWidth;
	private int startScrollX;
	private boolean swiping;
	/** 本次手势只用来收回展开的行，不再往下传 */
	private boolean blocking;

	public SwipeListView(Context context) {
		super(context);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 删除某行后调用：把这一行滚回原位（行 View 会被列表复用）
	 */
	public void deleteItem(View view) {
		if (view == null) {
			return;
		}
		view.scrollTo(0, 0);
		if (view == openedItem) {
			openedItem = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			blocking = false;
			int position = pointToPosition((int) downX, (int) downY);
			// Children are indexed from the first visible row: position 12 with first visible 10
			// is child 2.
			touchedItem = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (openedItem != null) {
				// A touch on the open row's revealed strip passes through so its button can be
				// clicked; the strip is scrollX pixels wide at the right edge.
				boolean onRightPart = touchedItem == openedItem && downX >= getWidth() - openedItem.getScrollX();
				if (!onRightPart) {
					// 点在展开行的按钮以外：只收回
					openedItem.scrollTo(0, 0);
					openedItem = null;
					blocking = true;
					return true;
				}
			}
			rightWidth = rightWidthOf(touchedItem);
			startScrollX = touchedItem != null ? touchedItem.getScrollX() : 0;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (blocking) {
				return true;
			}
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			// A swipe needs a trailing view, a horizontal distance past touch slop and more
			// horizontal than vertical movement, so vertical scrolling still works.
			if (!swiping && rightWidth > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				swiping = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				// 取消列表和子 View 已开始的点击、按下状态
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				// A cancel through normal dispatch clears the pressed state and pending clicks
				// that the down event started in the list and the row.
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				// Counting from the row's scroll at down lets an open row be dragged back; with
				// rightWidth 200, a 300-px left drag stops at 200.
				int scrollX = (int) (startScrollX - dx);
				touchedItem.scrollTo(Math.max(0, Math.min(rightWidth, scrollX)), 0);
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (blocking) {
				blocking = false;
				return true;
			}
			if (swiping) {
				swiping = false;
				// Half-width rule: with a 200-px button, a release at scrollX 101 snaps open and
				// one at 100 snaps shut.
				if (touchedItem.getScrollX() > rightWidth / 2) {
					touchedItem.scrollTo(rightWidth, 0);
					openedItem = touchedItem;
				} else {
					touchedItem.scrollTo(0, 0);
					if (openedItem == touchedItem) {
						openedItem = null;
					}
				}
				return true;
			}
			break;
		}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private static int rightWidthOf(View item) {
		if (!(item instanceof ViewGroup)) {
			return 0;
		}
		ViewGroup group = (ViewGroup) item;
		// A row with fewer than two children has no separate trailing view, so it cannot swipe.
		if (group.getChildCount() < 2) {
			return 0;
		}
		return group.getChildAt(group.getChildCount() - 1).getWidth();
	}
}

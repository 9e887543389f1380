/*
 * Letter index bar drawn beside a list: the view height is split into equal slots, one per letter
 * from getLetters. A touch maps the finger's Y to a slot, highlights it, shows its letter in the
 * optional overlay TextView and scrolls the list to the position from getPositionForLetter.
 * Lifting or cancelling clears the highlight and hides the overlay. Subclasses change the letters
 * and the mapping by overriding those two methods.
 */
package com.brivolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条：↑、A–Z、#。
 * 按住或滑动时在 setTextView 给的 TextView 上显示当前字母，并让 setListView 给的列表跳到该组：
 * 位置由列表 adapter（SectionIndexer）的 getPositionForSection(字母序号) 给出，
 * 序号 0 为 ↑，1–26 为 A–Z，27 为 #；返回 -1 表示没有这一组，不跳。松手后隐藏 TextView。
 */
public class SideBar extends View {
	private static final String[] LETTERS = { "↑", "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private static final int COLOR_NORMAL = 0xFF666666;
	private static final int COLOR_TOUCHED = 0xFF2AB09B;
	private static final int COLOR_TOUCHED_BG = 0x22000000;

	/**
	 * Protected so subclasses can attach listeners to it; when it is null, touches only update the
	 * highlight and overlay.
	 */
	protected ListView listView;
	private TextView textView;
	/**
	 * Slot under the finger, or -1 when not touched; it drives the background tint, the highlight
	 * color and the bold text.
	 */
	private int touchedIndex = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * 显示当前字母的 TextView（通常在屏幕中间）
	 */
	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	/**
	 * 索引条上显示的字母
	 */
	protected String[] getLetters() {
		return LETTERS;
	}

	/**
	 * 列表 adapter 的 SectionIndexer（去掉 header/footer 的包装），不是 SectionIndexer 时返回 null
	 */
	protected SectionIndexer getSectionIndexer() {
		if (listView == null) {
			return null;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	/**
	 * 第 index 个字母对应的列表位置，-1 表示不跳
	 */
	protected int getPositionForLetter(int index) {
		SectionIndexer indexer = getSectionIndexer();
		if (indexer != null) {
			return indexer.getPositionForSection(index);
		}
		// 没有分组信息时只有 ↑ 能用：回到顶部
		return index == 0 ? 0 : -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String[] letters = getLetters();
		if (letters.length == 0 || getHeight() == 0) {
			return;
		}
		if (touchedIndex >= 0) {
			canvas.drawColor(COLOR_TOUCHED_BG);
		}
		// Every letter gets an equal share: a 560-px bar with 28 letters gives 20-px slots.
		float itemHeight = (float) getHeight() / letters.length;
		float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		// Text is capped at 12sp but shrinks to 80% of the slot height on short bars, so letters
		// never overlap.
		paint.setTextSize(Math.min(maxSize, itemHeight * 0.8f));
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so this offset moves the baseline down by half the glyph height and
		// centers each letter in its slot.
		float baselineOffset = -(fm.ascent + fm.descent) / 2;
		float x = getWidth() / 2f;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == touchedIndex ? COLOR_TOUCHED : COLOR_NORMAL);
			paint.setFakeBoldText(i == touchedIndex);
			canvas.drawText(letters[i], x, itemHeight * i + itemHeight / 2 + baselineOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String[] letters = getLetters();
		if (letters.length == 0 || getHeight() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the drag while the finger slides along
				// the bar.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Scales Y to a slot: Y=250 on a 560-px bar with 28 letters gives 250/560*28 = 12.5,
			// truncated to 12, which is "L" in the default set.
			int index = (int) (event.getY() / getHeight() * letters.length);
			// Clamps drags above the top or below the bottom to the first or last slot.
			index = Math.max(0, Math.min(letters.length - 1, index));
			// Work runs only when the slot changes, so moving inside one letter does not re-select
			// the list again and again.
			if (index != touchedIndex) {
				touchedIndex = index;
				if (textView != null) {
					textView.setText(letters[index]);
					textView.setVisibility(View.VISIBLE);
				}
				int position = getPositionForLetter(index);
				if (listView != null && position >= 0) {
					listView.setSelection(position);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchedIndex = -1;
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		// Other actions are still consumed so the rest of the gesture keeps arriving here.
		default:
			return true;
		}
	}
}

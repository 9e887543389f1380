/*
 * Letter index bar whose letters come from the list adapter's sections instead of SideBar's fixed
 * set. getLetters converts each section object to its string and falls back to A–Z and # when
 * there is no indexer or it reports no sections. getPositionForLetter passes the touched index
 * straight to getPositionForSection. A global-layout listener on the attached list redraws the bar
 * after every list layout, so changed sections show up.
 */
package com.brivolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 搜索列表（如处方列表）的字母索引条：显示的是列表里实际有的分组。
 * 分组取自列表 adapter（SectionIndexer）的 getSections()（每组一个字母，如 "#"、"A"），
 * 点第 i 个字母时跳到 getPositionForSection(i)。adapter 不给分组时显示 A–Z、#。
 * 换 adapter 或数据变化后列表重新布局，索引条随之重画。
 */
public class SearchIndexBar extends SideBar {
	/**
	 * Unlike SideBar's set, this fallback has no ↑ entry, so index 0 here is "A".
	 */
	private static final String[] DEFAULT_LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			invalidate();
		}
	};

	public SearchIndexBar(Context context) {
		super(context);
	}

	public SearchIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setListView(ListView listView) {
		// Detaching from the previous list first stops the old list from invalidating this bar
		// after a switch.
		if (this.listView != null) {
			this.listView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
		super.setListView(listView);
		if (listView != null) {
			listView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}

	@Override
	protected String[] getLetters() {
		SectionIndexer indexer = getSectionIndexer();
		Object[] sections = indexer != null ? indexer.getSections() : null;
		if (sections == null || sections.length == 0) {
			return DEFAULT_LETTERS;
		}
		String[] letters = new String[sections.length];
		for (int i = 0; i < sections.length; i++) {
			letters[i] = String.valueOf(sections[i]);
		}
		return letters;
	}

	@Override
	protected int getPositionForLetter(int index) {
		SectionIndexer indexer = getSectionIndexer();
		// There is no return-to-top fallback as in SideBar: without an indexer, -1 means no jump.
		return indexer != null ? indexer.getPositionForSection(index) : -1;
	}
}

/*
 * Serves only to hold Callback, through which a loader passes its total, current progress and the
 * bar and label to update.
 */
package com.brivolia.util;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度加载
 */
public class AsyncProgressLoader {

	/**
	 * 进度回调：fileMax 总量，valueProgress 当前进度，以及要更新的进度条和文字
	 */
	public interface Callback {
		void loaded(Integer fileMax, Integer valueProgress, ProgressBar progressBar, TextView textView);
	}
}

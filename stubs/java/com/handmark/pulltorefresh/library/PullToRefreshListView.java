/* Stand-in for Android-PullToRefresh's PullToRefreshListView (library not served by any
   registry): wraps a ListView that has one header row and one footer row ("refreshing" text,
   zero height unless a refresh from that end is running), so item positions start at 1 as with
   the real library. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private TextView headerText;
    private TextView footerText;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        headerText = indicator(context);
        footerText = indicator(context);
        listView.addHeaderView(wrap(context, headerText), null, false);
        listView.addFooterView(wrap(context, footerText), null, false);
        return listView;
    }

    @Override
    protected void showRefreshingIndicator(boolean fromStart, boolean show) {
        (fromStart ? headerText : footerText).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    private static TextView indicator(Context context) {
        TextView text = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        text.setText("正在加载…");
        text.setVisibility(View.GONE);
        return text;
    }

    private static View wrap(Context context, View child) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(child, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return frame;
    }
}

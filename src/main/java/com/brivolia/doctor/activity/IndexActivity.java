package com.brivolia.doctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 主页: 底部各页签
 */
public class IndexActivity extends BaseActivity {
	@ViewInject(id = R.id.index_tabs)
	private RadioGroup tabs;
	@ViewInject(id = R.id.index_msg_unread)
	private TextView msgUnread;

	private Fragment[] fragments = new Fragment[]{};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		showTab(0);
	}

	private void showTab(int index) {
		if (index >= fragments.length) {
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.index_content, fragments[index]).commit();
	}

	/**
	 * 刷新未读消息数
	 */
	public void refreshMsgUnread() {
	}
}

/*
 * Tests the quick-reply template list. setUp stores the login name in the data preferences, then
 * launches the screen and waits until templates load. Rows are read through content, which builds
 * a fresh row from the adapter instead of reading on-screen children.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageGroupActivityTest {

	private MessageGroupActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		// Written with commit before the launch, so the screen sees this account when it loads.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
				.putString("loginname", "doctor01").commit();
		activity = AppRunner.launch(MessageGroupActivity.class);
		list = (ListView) activity.findViewById(R.id.listview);
		AppRunner.waitFor(() -> list.getAdapter().getCount() > 0);
	}

	private String content(int position) {
		// getView with a null convertView inflates a new row, so any position can be read,
		// including positions not on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_content)).getText().toString();
	}

	@Test
	public void listsTemplatesByGroup() throws Exception {
		// The default tab shows two templates, and radio1 switches to a group that holds one.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("请按时服药，一周后复诊", content(1));
		activity.findViewById(R.id.radio1).performClick();
		AppRunner.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("请问您最近的饮食和睡眠情况如何？", content(0));
	}

	@Test
	public void deletesOnlyOwnTemplate() throws Exception {
		// 系统模板不可删除
		list.getAdapter().getView(0, null, list).findViewById(R.id.item_right).performClick();
		assertEquals("该快捷回复不可以删除", ShadowToast.getTextOfLatestToast());
		// The doctor's own template at position 1 can be deleted; afterwards the backend still
		// holds two templates and the screen shows one.
		View own = list.getAdapter().getView(1, null, list);
		own.findViewById(R.id.item_right).performClick();
		AppRunner.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, Backend.all("msgTemplates").size());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void addsTemplateThroughEditScreen() throws Exception {
		activity.findViewById(R.id.detail_tv).performClick();
		NameEditActivity edit = AppRunner.next();
		// 内容为空: 提示后仍可再点确定
		edit.findViewById(R.id.register_btn_code_submit).performClick();
		assertEquals("请填写快捷回复模板的内容", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.findViewById(R.id.register_btn_code_submit).isEnabled());
		((EditText) edit.findViewById(R.id.register_et_validate_code)).setText("明天上午来复诊");
		edit.findViewById(R.id.register_btn_code_submit).performClick();
		AppRunner.waitFor(edit::isFinishing);
		// The edit screen's result is handed back by hand, after which the new template shows as
		// the third row.
		shadowOf(activity).receiveResult(new Intent(activity, NameEditActivity.class),
				shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("明天上午来复诊", content(2));
	}

	/** 发通知时后台应答为空: 提示网络异常, 不崩溃 */
	@Test
	public void noticeWithEmptyReplyShowsNetworkError() throws Exception {
		// The route is replaced for this test only; finally puts the real route back for later
		// tests.
		Route real = Backend.routes().put("notifyDoctorPatient", req -> "");
		try {
			NameEditActivity notify = AppRunner.launch(new Intent(activity, NameEditActivity.class)
					.putExtra("broadcast", true).putExtra("content", "下周一停诊"));
			notify.findViewById(R.id.register_btn_code_submit).performClick();
			// Submitting opens a confirmation dialog, and rl_confirm inside it sends the notice.
			ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
			AppRunner.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(notify.isFinishing());
		} finally {
			Backend.routes().put("notifyDoctorPatient", real);
		}
	}
}

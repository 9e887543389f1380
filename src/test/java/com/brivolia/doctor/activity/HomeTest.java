/*
 * Logs in from the splash screen through loading, then checks what loading stored locally, the
 * news tab's category bar and article paging, and the me tab's doctor details and entries. setUp
 * stops once loading has asked to start the main screen but leaves that intent queued: most tests
 * take it through openIndex, while loadingStoresTextChatRecords discards it and relaunches loading
 * itself. Helpers count a doctor's rows in SQLite tables, find the article list on the pager's
 * current page, and pull lists with raw touch events.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Declared as Activity; openIndex asserts it is an IndexActivity.
	 */
	private Activity index;

	/** 从启动页登录, 经 Loading 进入主页 */
	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		assertTrue(AppRunner.next() instanceof FirstUseActivity);
		// 第二次启动进入登录页
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		Activity screen = AppRunner.next();
		((EditText) screen.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) screen.findViewById(R.id.login_password)).setText("123456");
		screen.findViewById(R.id.login_btn_submit).performClick();
		assertTrue(AppRunner.waitForNext() instanceof LoadingActivity);
		// Loading 请求打开主页时, 本地库已填好
		AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	private void openIndex() {
		index = AppRunner.next();
		assertTrue(index instanceof IndexActivity);
	}

	private int count(SQLiteDatabase db, String table) {
		// Counts only the rows belonging to doctor01; the table name is put straight into the SQL
		// text.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE doctorAccountNo='doctor01'", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private ListView articles() {
		ViewPager pager = (ViewPager) index.findViewById(R.id.mViewPager);
		View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter())
				.getItem(pager.getCurrentItem()).getView();
		return ((PullToRefreshListView) page.findViewById(R.id.lv_newslist)).getRefreshableView();
	}

	private void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	private void pullUp(ListView list) {
		// Scrolls 200 px at a time, idling 20 ms per step, until the list cannot scroll further
		// down, then drags its parent from y 600 to y 100 as an upward pull.
		while (list.canScrollVertically(1)) {
			list.scrollListBy(200);
			AppRunner.idle(20);
		}
		drag((View) list.getParent(), 600, 100);
	}

	@Test
	public void loadingFillsDbAndNewsTabPagesArticles() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("afinal.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// Loading must have stored three patients and three chats for this doctor before the main
		// screen opens.
		assertEquals(3, count(db, "com_brivolia_model_Patient"));
		assertEquals(3, count(db, "com_brivolia_model_ChatVO"));
		db.close();
		openIndex();

		// 文章页签: 分类栏与第一类的第一页
		index.findViewById(R.id.index_tab_news).performClick();
		AppRunner.idle();
		final LinearLayout columns = (LinearLayout) index.findViewById(R.id.mRadioGroup_content);
		// Three categories and 12 rows in the first category's first page; a pull-up raises the
		// adapter count to 14.
		AppRunner.waitFor(() -> columns.getChildCount() == 3 && articles().getCount() == 12);
		assertEquals("健康资讯", ((TextView) ((LinearLayout) columns.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals("秋冬季节如何预防流感", ((TextView) articles().getChildAt(1).findViewById(R.id.tv_title)).getText());

		// 上拉加载第二页
		final ListView list = articles();
		pullUp(list);
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 14);
		// 已是最后一页: 不再请求, 只收起加载
		pullUp(list);
		AppRunner.idle(1500);
		assertEquals(14, list.getAdapter().getCount());

		// 点文章打开网页
		list.setSelection(0);
		AppRunner.idle(200);
		// Clicking child 2 at position 2 must open a web screen that has loaded that article's
		// URL.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Activity web = AppRunner.next();
		assertTrue(web instanceof WebViewActivity);
		android.webkit.WebView webView = (android.webkit.WebView) web.findViewById(R.id.webview1);
		assertEquals("https://m.clinic.example/cms/2", shadowOf(webView).getLastLoadedUrl());

		// 另一分类
		columns.getChildAt(1).performClick();
		// Clicking the second category replaces the list with its 5 rows.
		AppRunner.waitFor(() -> articles().getCount() == 5);
	}

	/** 文章请求失败时, 下拉刷新也会收起 */
	@Test
	public void failedArticleRefreshStillEnds() throws Exception {
		openIndex();
		index.findViewById(R.id.index_tab_news).performClick();
		AppRunner.idle();
		final LinearLayout columns = (LinearLayout) index.findViewById(R.id.mRadioGroup_content);
		AppRunner.waitFor(() -> columns.getChildCount() == 3 && articles().getCount() == 12);
		final ListView list = articles();
		// The article route now throws; put returns the real route so finally can restore it.
		Route real = Backend.routes().put("loadArticleList", req -> {
			throw new IllegalStateException("服务暂不可用");
		});
		try {
			// Dragging from y 100 to y 600 is a pull-down; the header's first child must show,
			// then become GONE even though the request failed.
			drag((View) list.getParent(), 100, 600);
			final View indicator = ((ViewGroup) list.getChildAt(0)).getChildAt(0);
			assertEquals(View.VISIBLE, indicator.getVisibility());
			AppRunner.waitFor(() -> indicator.getVisibility() == View.GONE);
		} finally {
			Backend.routes().put("loadArticleList", real);
		}
	}

	/** Loading 把服务端的文字聊天记录存进本地消息库, 消息体是有效 JSON */
	@Test
	public void loadingStoresTextChatRecords() throws Exception {
		// Drops the intent queued in setUp so the later peek sees only the relaunched loading's
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		SQLiteDatabase im = RuntimeEnvironment.getApplication().openOrCreateDatabase("doctor01_emmsg.db", 0, null);
		im.execSQL("CREATE TABLE IF NOT EXISTS chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgid TEXT, msgtime INTEGER,"
				+ " msgdir INTEGER, isacked INTEGER, isdelivered INTEGER, status INTEGER, participant TEXT,"
				+ " groupname TEXT, islistened INTEGER, msgbody TEXT)");
		im.close();
		// Copies seeded record msg-0003 under the new id msg-0006, without its id field, with
		// content holding a double quote and a backslash.
		JsonObject record = Backend.find("chatRecords", "messageId", "msg-0003").deepCopy();
		record.remove("id");
		record.addProperty("messageId", "msg-0006");
		record.addProperty("content", "药名叫\"安神丸\", 路径 C:\\药方");
		Backend.add("chatRecords", record);

		AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra("USERID", "doctor01"));
		AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		im = RuntimeEnvironment.getApplication().openOrCreateDatabase("doctor01_emmsg.db", 0, null);
		Cursor c = im.rawQuery("SELECT msgbody FROM chat", null);
		List<String> texts = new ArrayList<String>();
		while (c.moveToNext()) {
			// Each msgbody must parse as JSON with the text at bodies[0].msg; six rows are
			// expected, and the added content must come back unchanged.
			texts.add(new JSONObject(c.getString(0)).getJSONArray("bodies").getJSONObject(0).getString("msg"));
		}
		c.close();
		im.close();
		assertEquals(6, texts.size());
		assertTrue(texts.contains("药名叫\"安神丸\", 路径 C:\\药方"));
	}

	private String opened(int entryId) {
		index.findViewById(entryId).performClick();
		android.content.Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Returns the short class name and the pageUrl extra, for example ".AppointmentActivity
		// null" when no URL is passed.
		return it.getComponent().getShortClassName() + " " + it.getStringExtra("pageUrl");
	}

	@Test
	public void meTabShowsDoctorAndOpensEntries() throws Exception {
		openIndex();
		index.findViewById(R.id.index_tab_mine).performClick();
		AppRunner.idle();
		assertEquals("王建国", ((TextView) index.findViewById(R.id.doctor_detail_tv_fullname)).getText().toString());
		assertEquals("主任医师", ((TextView) index.findViewById(R.id.doctor_detail_tv_professional)).getText().toString());
		assertEquals("杭州市中医院", ((TextView) index.findViewById(R.id.doctor_detail_tv_dep)).getText().toString());
		assertEquals(".AppointmentActivity null", opened(R.id.appoint_rl));
		assertEquals(".WebViewActivity https://www.doctorapp.example/privacy", opened(R.id.yin_si_tip));
		assertEquals(".AccountEditActivity null", opened(R.id.account_rl));
		assertEquals(".PrescriptionHistoryActivity null", opened(R.id.prescription_rl));
		assertEquals(".CommentsActivity null", opened(R.id.comments_rl));
		// The appointment screen launched directly must have its back view.
		assertTrue(AppRunner.launch(AppointmentActivity.class).findViewById(R.id.toback) != null);
	}
}

/*
 * Drives the doctor app under Robolectric from the splash screen through login to the main screen,
 * then checks the conversation list, the chat screen and the screens a chat opens, against the
 * fake Backend and the fake TIMCloud message store. setUp repeats the whole start sequence before
 * each test and leaves the main activity in index. openChat builds on conversations by clicking
 * the first conversation row. find and has walk a message row's view tree to see which custom
 * message view it holds, and field reads private state by reflection. Results are read back from
 * Backend collections, TIMCloud's stored messages and the latest toast.
 */
package com.brivolia.doctor.activity;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.imsdk.TIMCloud;
import com.tencent.imsdk.TIMFileElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FileMessage;
import com.tencent.qcloud.ui.InquiryMsgUI;
import com.tencent.qcloud.ui.LuckyMoneyMsg;
import com.tencent.qcloud.ui.PrescriptionMsg;
import com.tencent.qcloud.ui.VoiceAnswerMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Main activity reached at the end of setUp; every helper and test reads its views from here.
	 */
	private IndexActivity index;

	@Before
	public void setUp() throws Exception {
		// 上一个测试的界面仍在监听消息, 如登出时一样清掉
		MessageEvent.getInstance().clear();
		AppRunner.startHost();
		// The first splash launch goes to a first-use screen that is taken and dropped. The second
		// launch, after the same 1500 ms idle, lands on the login screen.
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		AppRunner.next(); // 首次使用
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		LoginActivity login = AppRunner.next();
		((EditText) login.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_btn_submit).performClick();
		// Login passes through a loading screen before the main screen, so two waitForNext calls
		// are needed and the first result is discarded.
		AppRunner.waitForNext(); // Loading
		index = AppRunner.waitForNext();
	}

	/**
	 * Conversations fill in after the main screen opens, so this polls until the adapter has at
	 * least one row; callers that read row 0 would otherwise see an empty list.
	 */
	private ListView conversations() throws Exception {
		final ListView list = (ListView) index.findViewById(R.id.list);
		AppRunner.waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	/** 某条消息画出的视图里是否有该类的视图 */
	private static boolean has(View v, Class<?> type) {
		return find(v, type) != null;
	}

	/**
	 * Depth-first search that returns the first view, the root included, that is an instance of
	 * type, or null if there is none. A child's whole subtree is searched before its next sibling.
	 * The loop condition tests instanceof on every pass, so a plain View ends the recursion with
	 * zero iterations.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private ChatActivity openChat() throws Exception {
		ListView list = conversations();
		// performItemClick needs a row view, so one is built from the adapter for position 0; the
		// chat opened is always the first conversation in the list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return AppRunner.next();
	}

	@Test
	public void conversationShowsLastMessageAndUnread() throws Exception {
		ListView list = conversations();
		View row = list.getAdapter().getView(0, null, list);
		// The first row shows the last history text and 3 unread, and the main screen's badge also
		// shows 3.
		assertEquals("谢谢王医生，药已经按时在吃了", ((TextView) row.findViewById(R.id.last_message)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.unread_num)).getText().toString());
		assertEquals("3", ((TextView) index.findViewById(R.id.index_msg_unread)).getText().toString());
	}

	@Test
	public void chatShowsHistoryAndSendsText() throws Exception {
		final ChatActivity chat = openChat();
		final ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// Six history rows. The loop checks views[i] at row i + 1, so PrescriptionMsg is looked
		// for at row 1 and LuckyMoneyMsg at row 4; rows 0 and 5 are not checked.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 6);
		Class<?>[] views = {PrescriptionMsg.class, InquiryMsgUI.class, VoiceAnswerMsg.class, LuckyMoneyMsg.class};
		for (int i = 0; i < views.length; i++) {
			assertTrue(views[i].getSimpleName(), has(list.getAdapter().getView(i + 1, null, list), views[i]));
		}
		// 打开后已读
		ListView conversations = conversations();
		// Once the chat has been opened, the unread badge on the conversation row is hidden as
		// INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, conversations.getAdapter().getView(0, null, conversations)
				.findViewById(R.id.unread_num).getVisibility());

		((EditText) chat.findViewById(R.id.chat_input)).setText("请继续按时服药");
		chat.findViewById(R.id.chat_send).performClick();
		// After idling, the list grows from 6 to 7, and the text must be the last message stored
		// in TIMCloud between patient01 and doctor01.
		AppRunner.idle();
		assertEquals(7, list.getAdapter().getCount());
		List<TIMMessage> stored = TIMCloud.messages("patient01", "doctor01");
		assertEquals("请继续按时服药", ((TIMTextElem) stored.get(stored.size() - 1).getElement(0)).getText());
	}

	@Test
	public void prescriptionMessageOpensItsDetailWithPrices() throws Exception {
		final ListView list = (ListView) openChat().findViewById(R.id.chat_list);
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 6);
		find(list.getAdapter().getView(1, null, list), PrescriptionMsg.class).performClick();
		PrescribeHistoryDetailActivity detail = AppRunner.next();
		final GridView drugs = (GridView) detail.findViewById(R.id.gv_drugs);
		// The adapter is checked for null first because the drug grid gets its adapter only after
		// the detail has loaded.
		AppRunner.waitFor(() -> drugs.getAdapter() != null && drugs.getAdapter().getCount() > 0);
		View first = drugs.getAdapter().getView(0, null, drugs);
		assertEquals("单价：32.5元", ((TextView) first.findViewById(R.id.tv_unitprice)).getText().toString());
		assertEquals("口服，一次1片，一日1次", ((TextView) first.findViewById(R.id.tv_usage_dosage)).getText().toString());
	}

	@Test
	public void voiceAnswerIsUploadedAndPosted() throws Exception {
		ChatActivity chat = openChat();
		chat.findViewById(R.id.chat_voice_answer).performClick();
		RecordVoiceAnswerDialogActivity record = AppRunner.next();
		record.findViewById(R.id.iv_luyin).performClick();
		// 16000 ms is long enough for step 3 to appear, unlike the 5000 ms in
		// tooShortRecordingIsNotSent, where step 3 stays GONE and nothing is posted.
		AppRunner.idle(16000);
		record.findViewById(R.id.iv_pause).performClick();
		// After pausing, four bytes are written to the cache path named tempAudio, so that file
		// has content before send is pressed.
		try (FileOutputStream out = new FileOutputStream(
				com.tencent.qcloud.timchat.utils.FileUtil.getCacheFilePath("tempAudio"))) {
			out.write(new byte[]{1, 2, 3, 4});
		}
		AppRunner.waitFor(() -> record.findViewById(R.id.tv_voice_answer_step3).getVisibility() == View.VISIBLE);
		record.findViewById(R.id.btn_record_send).performClick();
		AppRunner.waitFor(record::isFinishing);
		assertEquals("付费语音回复发送成功", ShadowToast.getTextOfLatestToast());
		// Exactly the first paidAnswers record is checked: its patient account and that its
		// voiceUrl starts with the upload prefix.
		JsonObject answer = Backend.all("paidAnswers").get(0);
		assertEquals("patient01", answer.get("patientAccountNo").getAsString());
		assertTrue(answer.get("voiceUrl").getAsString().startsWith("/upload/vedio/"));
		// 服务端发出的语音回复消息出现在聊天中
		ListView list = (ListView) chat.findViewById(R.id.chat_list);
		// The last chat row must hold a VoiceAnswerMsg; find returns null otherwise, and the later
		// click would throw.
		final VoiceAnswerMsg voice = (VoiceAnswerMsg) find(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), VoiceAnswerMsg.class);
		// 点开: 从服务端下载录音后播放
		voice.performClick();
		// Polls until the message text switches to the playing label.
		AppRunner.waitFor(() -> "播放中".equals(voice.getMsgTV().getText().toString()));
	}

	@Test
	public void tooShortRecordingIsNotSent() throws Exception {
		ChatActivity chat = openChat();
		chat.findViewById(R.id.chat_voice_answer).performClick();
		RecordVoiceAnswerDialogActivity record = AppRunner.next();
		record.findViewById(R.id.iv_luyin).performClick();
		AppRunner.idle(5000);
		record.findViewById(R.id.iv_pause).performClick();
		AppRunner.idle();
		assertEquals(View.GONE, record.findViewById(R.id.tv_voice_answer_step3).getVisibility());
		assertTrue(Backend.all("paidAnswers").isEmpty());
	}

	/** 录音中取消或按返回: 录音停止, 麦克风释放 */
	@Test
	public void closingWhileRecordingReleasesTheMicrophone() throws Exception {
		ChatActivity chat = openChat();
		// Runs twice on the same chat: pass 0 closes the dialog with the cancel button, pass 1
		// with the back key. Each pass opens a fresh dialog, and afterwards the recorder's
		// mRecorder must be null.
		for (int close = 0; close < 2; close++) {
			chat.findViewById(R.id.chat_voice_answer).performClick();
			RecordVoiceAnswerDialogActivity record = AppRunner.next();
			record.findViewById(R.id.iv_luyin).performClick();
			AppRunner.idle(3000);
			if (close == 0) {
				record.findViewById(R.id.rl_cancel_record).performClick();
			} else {
				record.onBackPressed();
			}
			assertTrue(record.isFinishing());
			assertNull(field(field(record, "recorder"), "mRecorder"));
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at owner's own class, so a field declared in a superclass
		// throws NoSuchFieldException here.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** 保存收到的文件: 存进下载目录并提示 */
	@Test
	public void savedFileGoesToDownloads() throws Exception {
		// A three-byte temp file goes into a file element that carries a separate display name;
		// the copy in Downloads must have that display name and exactly 3 bytes, not the temp
		// file's name.
		File received = File.createTempFile("report", ".pdf");
		try (FileOutputStream out = new FileOutputStream(received)) {
			out.write(new byte[]{1, 2, 3});
		}
		TIMMessage message = new TIMMessage();
		TIMFileElem elem = new TIMFileElem();
		elem.setPath(received.getPath());
		elem.setFileName("检查报告.pdf");
		message.addElement(elem);
		new FileMessage(message).save();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "检查报告.pdf").length());
	}
}

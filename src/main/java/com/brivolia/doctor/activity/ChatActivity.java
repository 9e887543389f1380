/*
 * Shows the one-to-one IM conversation with the patient whose account arrives in "userId". On
 * create it loads the latest 20 messages, marks them read, and registers as an Observer of
 * MessageEvent so later messages for this peer are appended in update. Sending text appends the
 * message locally first, and the send callbacks only refresh the list. messageList is shared by
 * the adapter, the loader, the sender and the observer. Each appended entry gets the previously
 * listed message through setHasTime. The observer is removed in onDestroy.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 聊天界面: 与一位患者的消息记录, 发送文字, 付费语音回复
 */
public class ChatActivity extends BaseActivity implements Observer {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.chat_list)
	private ListView listView;
	@ViewInject(id = R.id.chat_input)
	private EditText input;
	@ViewInject(click = "click", id = R.id.chat_send)
	private TextView sendBtn;
	@ViewInject(click = "click", id = R.id.chat_voice_answer)
	private TextView voiceAnswerBtn;

	private String identify; // 患者账号
	private TIMConversation conversation;
	private List<Message> messageList = new ArrayList<Message>();
	private ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chat);
		identify = getIntent().getStringExtra("userId");
		titleTV.setText(getPatientName());
		// C2C conversation keyed by the patient account, so identify has to be present in the
		// intent.
		conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, identify);
		adapter = new ChatAdapter(this, R.layout.item_message, messageList);
		listView.setAdapter(adapter);
		// Registered before history arrives; update skips a message only if the very same object
		// is already listed.
		MessageEvent.getInstance().addObserver(this);
		// A null second argument means no anchor message, so the newest 20 are requested.
		conversation.getMessage(20, null, new TIMValueCallBack<List<TIMMessage>>() {
			// A failed history load is ignored and leaves the list empty.
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(List<TIMMessage> msgs) {
				// 新的在前, 倒序加入
				for (int i = msgs.size() - 1; i >= 0; i--) {
					addMessage(msgs.get(i));
				}
				adapter.notifyDataSetChanged();
				// Scrolls to the last row, which is the newest message after the reversed insert.
				listView.setSelection(adapter.getCount() - 1);
				// Marks read only after the history is shown.
				readAll();
			}
		});
	}

	/**
	 * 标题: 本地保存的患者姓名, 没有时用账号
	 */
	private String getPatientName() {
		// A Patient passed by the caller wins. Otherwise the local DB is searched by account, with
		// single quotes doubled for the SQL literal, so O'Neil becomes 'O''Neil'.
		Patient patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patient == null) {
			List<Patient> patients = MotherFuckerSqlTools.getDB().findAllByWhere(Patient.class,
					"accountNo='" + identify.replace("'", "''") + "'");
			patient = patients == null || patients.isEmpty() ? null : patients.get(0);
		}
		// Falls back to the account when no patient is found or the name is empty.
		return patient != null && !TextUtils.isEmpty(patient.getFullName()) ? patient.getFullName() : identify;
	}

	private void addMessage(TIMMessage msg) {
		Message message = MessageFactory.getMessage(msg);
		// A null from MessageFactory means there is no display model, so the message is skipped.
		if (message == null) {
			return;
		}
		// Receives the previously listed message, or null when the list is empty.
		message.setHasTime(messageList.isEmpty() ? null : messageList.get(messageList.size() - 1).getMessage());
		messageList.add(message);
	}

	// 标记已读, 并让会话列表刷新未读数
	private void readAll() {
		conversation.setReadMessage();
		// A null argument wakes observers without a message; this activity's update ignores it
		// because null is not a TIMMessage.
		MessageEvent.getInstance().onNewMessage(null);
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.chat_send:
				sendText();
				break;
			case R.id.chat_voice_answer:
				Intent intent = new Intent(this, RecordVoiceAnswerDialogActivity.class);
				intent.putExtra("patientAccountNo", identify);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	private void sendText() {
		String text = input.getText().toString().trim();
		// Whitespace-only input sends nothing and keeps the box unchanged.
		if (text.length() == 0) {
			return;
		}
		Message message = new TextMessage(text);
		message.setHasTime(messageList.isEmpty() ? null : messageList.get(messageList.size() - 1).getMessage());
		// Added before sending so it appears at once; the callbacks then just redraw the same
		// object with its new state.
		messageList.add(message);
		adapter.notifyDataSetChanged();
		input.setText("");
		conversation.sendMessage(message.getMessage(), new TIMValueCallBack<TIMMessage>() {
			@Override
			public void onError(int code, String desc) {
				adapter.notifyDataSetChanged(); // 显示发送失败
			}

			@Override
			public void onSuccess(TIMMessage msg) {
				adapter.notifyDataSetChanged();
				// Passes the sent message to observers; update skips it when the same object is
				// already in messageList.
				MessageEvent.getInstance().onNewMessage(msg);
			}
		});
	}

	/**
	 * 本会话的新消息(已在列表中的除外)加入列表
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (!(data instanceof TIMMessage)) {
			return;
		}
		TIMMessage msg = (TIMMessage) data;
		// Messages from other conversations are ignored.
		if (!identify.equals(msg.getConversation().getPeer())) {
			return;
		}
		// Compares by reference, not equals, so only the identical TIMMessage object counts as a
		// duplicate.
		for (Message m : messageList) {
			if (m.getMessage() == msg) {
				return;
			}
		}
		addMessage(msg);
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
		// The doctor's own messages don't trigger a read mark; incoming ones are marked read while
		// this screen is open.
		if (!msg.isSelf()) {
			readAll();
		}
	}

	@Override
	protected void onDestroy() {
		// Deregisters so MessageEvent stops calling update on a destroyed activity.
		MessageEvent.getInstance().deleteObserver(this);
		super.onDestroy();
	}
}

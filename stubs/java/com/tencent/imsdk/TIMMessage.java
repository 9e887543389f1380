package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent IM SDK: a message, a list of elements with its sender and receiver.
 */
public class TIMMessage {
	private static long lastId;

	private final List<TIMElem> elems = new ArrayList<>();
	String sender;
	String receiver;
	long timestamp;
	String msgId;
	TIMMessageStatus status = TIMMessageStatus.Sending;

	public int addElement(TIMElem elem) {
		elems.add(elem);
		return 0;
	}

	public TIMElem getElement(int i) {
		return elems.get(i);
	}

	public long getElementCount() {
		return elems.size();
	}

	/**
	 * 未发出的消息和当前用户发出的消息都算自己的
	 */
	public boolean isSelf() {
		return sender == null || sender.equals(TIMManager.getInstance().getLoginUser());
	}

	public String getSender() {
		return sender;
	}

	/** 发送时间, 秒 */
	public long timestamp() {
		return timestamp;
	}

	public TIMMessageStatus status() {
		return status;
	}

	public String getMsgId() {
		return msgId;
	}

	public TIMConversation getConversation() {
		// Always C2C here, unlike the SDK, where a message may belong to a group conversation.
		return TIMManager.getInstance().getConversation(TIMConversationType.C2C, isSelf() ? receiver : sender);
	}

	static synchronized String nextId() {
		return String.valueOf(++lastId);
	}
}

/*
 * Works directly on the in-memory TIMCloud store instead of a server. Once a user is logged in,
 * sending never fails, and getMessage sees only messages stored in this process.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Tencent IM SDK: the logged-in user's conversation with one peer.
 */
public class TIMConversation {
	private final TIMConversationType type;
	private final String peer;

	TIMConversation(TIMConversationType type, String peer) {
		this.type = type;
		this.peer = peer;
	}

	public TIMConversationType getType() {
		return type;
	}

	public String getPeer() {
		return peer;
	}

	/**
	 * 发送消息: 存入服务端后回调
	 */
	public void sendMessage(final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
		final String user = TIMManager.getInstance().getLoginUser();
		if (user == null) {
			msg.status = TIMMessageStatus.SendFail;
			TIMManager.post(new Runnable() {
				@Override
				public void run() {
					cb.onError(6014, "not logged in");
				}
			});
			return;
		}
		TIMCloud.store(user, peer, msg);
		TIMManager.post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess(msg);
			}
		});
	}

	/**
	 * 取lastMsg之前的最多count条消息, 新的在前; lastMsg为null时从最新一条开始
	 */
	public void getMessage(int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> cb) {
		List<TIMMessage> all = TIMCloud.messages(TIMManager.getInstance().getLoginUser(), peer);
		int end = lastMsg == null ? all.size() : all.indexOf(lastMsg);
		if (end < 0) {
			end = all.size();
		}
		final List<TIMMessage> result = new ArrayList<>(all.subList(Math.max(0, end - count), end));
		Collections.reverse(result);
		TIMManager.post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess(result);
			}
		});
	}

	public long getUnreadMessageNum() {
		return TIMCloud.unreadNum(TIMManager.getInstance().getLoginUser(), peer);
	}

	public void setReadMessage() {
		TIMCloud.read(TIMManager.getInstance().getLoginUser(), peer);
	}
}

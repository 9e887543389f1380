/*
 * Unlike the IM SDK, login here only checks that identifier and userSig are non-empty; the
 * signature is never verified.
 */
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Tencent IM SDK: login, the user's conversations, message listeners.
 * Callbacks run on the main thread, as the SDK's do.
 */
public class TIMManager {
	private static final TIMManager instance = new TIMManager();

	private volatile String loginUser;
	private final List<TIMMessageListener> listeners = new ArrayList<>();

	public static TIMManager getInstance() {
		return instance;
	}

	public void login(String identifier, String userSig, final TIMCallBack cb) {
		if (identifier == null || identifier.isEmpty() || userSig == null || userSig.isEmpty()) {
			post(new Runnable() {
				@Override
				public void run() {
					cb.onError(70001, "invalid identifier or userSig");
				}
			});
			return;
		}
		loginUser = identifier;
		post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess();
			}
		});
	}

	public void logout(final TIMCallBack cb) {
		loginUser = null;
		post(new Runnable() {
			@Override
			public void run() {
				cb.onSuccess();
			}
		});
	}

	public String getLoginUser() {
		return loginUser;
	}

	public TIMConversation getConversation(TIMConversationType type, String peer) {
		return new TIMConversation(type, peer);
	}

	/** 当前用户的会话, 未登录时为空 */
	public List<TIMConversation> getConversationList() {
		List<TIMConversation> list = new ArrayList<>();
		if (loginUser != null) {
			for (String peer : TIMCloud.peers(loginUser)) {
				list.add(new TIMConversation(TIMConversationType.C2C, peer));
			}
		}
		return list;
	}

	/**
	 * The type argument is ignored here, unlike the SDK, where it selects the conversation to
	 * delete.
	 */
	public boolean deleteConversation(TIMConversationType type, String peer) {
		return loginUser != null && TIMCloud.remove(loginUser, peer);
	}

	public synchronized void addMessageListener(TIMMessageListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeMessageListener(TIMMessageListener listener) {
		listeners.remove(listener);
	}

	void notifyNewMessage(TIMMessage msg) {
		final List<TIMMessage> msgs = Collections.singletonList(msg);
		final List<TIMMessageListener> copy;
		synchronized (this) {
			copy = new ArrayList<>(listeners);
		}
		post(new Runnable() {
			@Override
			public void run() {
				for (TIMMessageListener l : copy) {
					l.onNewMessages(msgs);
				}
			}
		});
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

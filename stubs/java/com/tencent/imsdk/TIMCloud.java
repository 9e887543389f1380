/*
 * Keeps every user's conversations and unread counts in static maps shared by the whole process,
 * not on Tencent's servers. Messages and counts from one test therefore stay visible to later
 * tests until clear() runs.
 */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Tencent IM service itself (what the SDK and the app server's REST calls reach):
 * every user's conversations and unread counts, kept in memory.
 */
public class TIMCloud {
	// 用户 -> 对方 -> 消息(旧的在前)
	private static final Map<String, LinkedHashMap<String, List<TIMMessage>>> boxes = new HashMap<>();
	private static final Map<String, Map<String, Integer>> unread = new HashMap<>();

	/**
	 * 从from发一条消息给to (服务端发送): 存下后, 收发任一方在线时通知其监听者
	 */
	public static void send(String from, String to, TIMMessage msg) {
		store(from, to, msg);
		String user = TIMManager.getInstance().getLoginUser();
		// Only the single user logged in through TIMManager in this process is notified; no other
		// user or device receives a push.
		if (to.equals(user) || from.equals(user)) {
			TIMManager.getInstance().notifyNewMessage(msg);
		}
	}

	/**
	 * 两人的会话里都存一份, to的未读数加一
	 */
	static void store(String from, String to, TIMMessage msg) {
		synchronized (TIMCloud.class) {
			msg.sender = from;
			msg.receiver = to;
			msg.timestamp = System.currentTimeMillis() / 1000;
			msg.msgId = TIMMessage.nextId();
			msg.status = TIMMessageStatus.SendSucc;
			box(from, to).add(msg);
			box(to, from).add(msg);
			Map<String, Integer> counts = unreadOf(to);
			Integer n = counts.get(from);
			counts.put(from, n == null ? 1 : n + 1);
		}
	}

	/** user与peer之间的消息, 旧的在前 */
	public static synchronized List<TIMMessage> messages(String user, String peer) {
		return new ArrayList<>(box(user, peer));
	}

	public static synchronized void clear() {
		boxes.clear();
		unread.clear();
	}

	static synchronized List<String> peers(String user) {
		LinkedHashMap<String, List<TIMMessage>> box = boxes.get(user);
		return box == null ? Collections.<String>emptyList() : new ArrayList<>(box.keySet());
	}

	static synchronized boolean remove(String user, String peer) {
		LinkedHashMap<String, List<TIMMessage>> box = boxes.get(user);
		unreadOf(user).remove(peer);
		return box != null && box.remove(peer) != null;
	}

	static synchronized long unreadNum(String user, String peer) {
		Integer n = unreadOf(user).get(peer);
		return n == null ? 0 : n;
	}

	static synchronized void read(String user, String peer) {
		unreadOf(user).remove(peer);
	}

	private static List<TIMMessage> box(String user, String peer) {
		LinkedHashMap<String, List<TIMMessage>> box = boxes.get(user);
		if (box == null) {
			box = new LinkedHashMap<>();
			boxes.put(user, box);
		}
		List<TIMMessage> list = box.get(peer);
		if (list == null) {
			list = new ArrayList<>();
			box.put(peer, list);
		}
		return list;
	}

	private static Map<String, Integer> unreadOf(String user) {
		Map<String, Integer> counts = unread.get(user);
		if (counts == null) {
			counts = new HashMap<>();
			unread.put(user, counts);
		}
		return counts;
	}
}

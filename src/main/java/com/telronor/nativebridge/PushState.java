/*
 * Keeps push state in one private preferences file: the enabled flag, the registration token, a
 * JSON inbox of at most 20 events, recent tap ids and a notification counter. Read-modify-write
 * steps run under LOCK and use commit, so concurrent callers see each other's writes in order.
 * Payloads convert to JSON messages and back, with the reverse path re-running PushPayload.parse.
 * PushController is notified after the lock is released.
 */
package com.telronor.nativebridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushState {
	static final String CHANNEL = "event";
	static final String NOTIFICATION_TAG = "telronor_push";
	static final String EXTRA_MESSAGE = "com.telronor.push.MESSAGE";
	static final String EXTRA_TAP_ID = "com.telronor.push.TAP_ID";
	private static final String PREFS = "telronor_push";
	/**
	 * Also held by PushMessagingService around posting, so disabling and posting cannot
	 * interleave.
	 */
	static final Object LOCK = new Object();

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	static boolean enabled(Context context) {
		return prefs(context).getBoolean("enabled", false);
	}

	static void enable(Context context, boolean value) {
		synchronized (LOCK) {
			SharedPreferences.Editor editor = prefs(context).edit().putBoolean("enabled", value);
			// Disabling drops the token and inbox but keeps tap ids and the notification counter.
			if (!value) editor.remove("registration").remove("inbox");
			editor.commit();
		}
	}

	/**
	 * Null while disabled, even if a token is still stored.
	 */
	static JSONObject registration(Context context) {
		String token = prefs(context).getString("registration", null);
		if (!enabled(context) || token == null) return null;
		JSONObject value = new JSONObject();
		put(value, "type", "fid");
		put(value, "id", token);
		return value;
	}

	/**
	 * Tokens that are empty or longer than 128 characters are ignored. When disabled, the early
	 * return inside the lock also skips registrationChanged.
	 */
	static void registered(Context context, String token) {
		if (token == null || token.isEmpty() || token.length() > 128) return;
		synchronized (LOCK) {
			if (!enabled(context)) return;
			prefs(context).edit().putString("registration", token).commit();
		}
		PushController.registrationChanged();
	}

	static void unregistered(Context context) {
		synchronized (LOCK) {
			if (!enabled(context)) return;
			prefs(context).edit().remove("registration").commit();
		}
		PushController.registrationChanged();
	}

	static JSONObject message(PushPayload payload) {
		JSONObject message = new JSONObject();
		// A missing id gets a random UUID, so every message carries a string id.
		put(message, "id", payload.id == null ? UUID.randomUUID().toString() : payload.id);
		put(message, "title", payload.title);
		put(message, "body", payload.body);
		JSONObject data = new JSONObject();
		for (Map.Entry<String, String> entry : payload.data.entrySet()) put(data, entry.getKey(), entry.getValue());
		put(message, "data", data);
		return message;
	}

	/**
	 * Reverses message and revalidates through PushPayload.parse. A non-string data value becomes
	 * a single NUL character; the validator rejects that control character, so the whole payload
	 * fails rather than losing just that entry. Title and body must be JSON strings.
	 */
	static PushPayload payload(JSONObject message) {
		if (message == null) return null;
		Map<String, String> data = new HashMap<>();
		JSONObject objectData = message.optJSONObject("data");
		if (objectData != null) {
			Iterator<String> keys = objectData.keys();
			while (keys.hasNext()) copy(objectData, keys.next(), data);
		}
		Object rawId = message.opt("id");
		if (rawId != null && !(rawId instanceof String)) return null;
		Object title = message.opt("title");
		Object body = message.opt("body");
		if (!(title instanceof String) || !(body instanceof String)) return null;
		return PushPayload.parse(data, (String) rawId, (String) title, (String) body);
	}

	private static void copy(JSONObject source, String key, Map<String, String> target) {
		if (!source.has(key)) return;
		Object value = source.opt(key);
		target.put(key, value instanceof String ? (String) value : Character.toString((char) 0));
	}

	/**
	 * Null without a device id. Uri.Builder encodes the query values.
	 */
	static String link(PushPayload payload) {
		if (payload == null || payload.deviceId == null) return null;
		Uri.Builder builder = Uri.parse("https://portal.example/my").buildUpon()
			.appendQueryParameter("device_id", payload.deviceId);
		if (payload.timestamp != null) builder.appendQueryParameter("timestamp", payload.timestamp);
		return builder.build().toString();
	}

	static void enqueue(Context context, String type, JSONObject message, boolean handled) {
		synchronized (LOCK) {
			if (!enabled(context)) return;
			JSONArray current = array(prefs(context).getString("inbox", "[]"));
			JSONArray next = new JSONArray();
			// Keeps only the newest 19 entries so the inbox holds at most 20 after the append. For
			// example, with 25 entries the copy starts at index 6 and takes 19, and the new item
			// makes 20.
			for (int index = Math.max(0, current.length() - 19); index < current.length(); index++) next.put(current.opt(index));
			JSONObject item = new JSONObject();
			put(item, "type", type);
			put(item, "message", message);
			// Only tap entries record whether navigation was already handled.
			if ("tap".equals(type)) put(item, "navigationHandled", handled);
			next.put(item);
			prefs(context).edit().putString("inbox", next.toString()).commit();
		}
		PushController.inboxChanged();
	}

	/**
	 * Read and clear happen under one lock, so an item enqueued concurrently is never lost between
	 * them. Unparseable stored text yields an empty array and is still cleared.
	 */
	static JSONArray drain(Context context) {
		synchronized (LOCK) {
			JSONArray items = array(prefs(context).getString("inbox", "[]"));
			prefs(context).edit().remove("inbox").commit();
			return items;
		}
	}

	/**
	 * Returns true only the first time an id is seen. Repeats, null and ids over 256 characters
	 * give false. Only the last 20 ids are remembered, so an older id would be accepted again.
	 */
	static boolean consumeTap(Context context, String id) {
		if (id == null || id.length() > 256) return false;
		synchronized (LOCK) {
			JSONArray current = array(prefs(context).getString("taps", "[]"));
			for (int index = 0; index < current.length(); index++) if (id.equals(current.optString(index))) return false;
			JSONArray next = new JSONArray();
			for (int index = Math.max(0, current.length() - 19); index < current.length(); index++) next.put(current.opt(index));
			next.put(id);
			prefs(context).edit().putString("taps", next.toString()).commit();
			return true;
		}
	}

	static int nextNotificationId(Context context) {
		synchronized (LOCK) {
			int id = prefs(context).getInt("notificationId", 0);
			// Counting starts at 1 and wraps from Integer.MAX_VALUE back to 1, so this code never
			// hands out 0 or a negative id.
			int next = id == Integer.MAX_VALUE ? 1 : id + 1;
			prefs(context).edit().putInt("notificationId", next).commit();
			return next;
		}
	}

	private static JSONArray array(String source) {
		// Corrupt stored JSON is treated as an empty list.
		try { return new JSONArray(source); } catch (JSONException error) { return new JSONArray(); }
	}

	static void put(JSONObject object, String name, Object value) {
		// Null becomes JSONObject.NULL so the key is still written. A JSONException from put is
		// swallowed and the key is left out.
		try { object.put(name, value == null ? JSONObject.NULL : value); } catch (JSONException ignored) { }
	}
}

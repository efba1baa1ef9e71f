/*
 * Validates a push's data map plus id, title and body into an immutable value, returning null to
 * reject the whole push. The map may hold at most 32 entries, keys must be 1–64 characters from
 * letters, digits, "_", "." and "-", and keys plus values may total at most 3500 characters. Text
 * fields are length-capped and may contain no control characters except newline and tab.
 */
package com.telronor.nativebridge;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class PushPayload {
	final String id;
	final String title;
	final String body;
	/**
	 * Taken from the "device_id" data key; PushState.link needs it to build a link.
	 */
	final String deviceId;
	final String timestamp;
	final Map<String, String> data;

	private PushPayload(String id, String title, String body, String deviceId, String timestamp, Map<String, String> data) {
		this.id = id;
		this.title = title;
		this.body = body;
		this.deviceId = deviceId;
		this.timestamp = timestamp;
		this.data = Collections.unmodifiableMap(data);
	}

	/**
	 * Data keys "title" and "body" replace the arguments even when empty. For example, data
	 * {"title": ""} with notification title "Hi" gives title "", which then becomes "Notifier".
	 */
	static PushPayload parse(Map<String, String> data, String id, String title, String body) {
		if (data == null || data.size() > 32) return null;
		Map<String, String> values = new LinkedHashMap<>();
		int size = 0;
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key == null || !key.matches("[A-Za-z0-9_.-]{1,64}") || value == null || !valid(value, 1000)) return null;
			size += key.length() + value.length();
			if (size > 3500) return null;
			values.put(key, value);
		}
		if (data.containsKey("title")) title = data.get("title");
		if (data.containsKey("body")) body = data.get("body");
		String linkDevice = data.get("device_id");
		String timestamp = data.get("timestamp");
		if (!valid(id, 128) || !valid(title, 160) || !valid(body, 1000) || !valid(linkDevice, 128) || !valid(timestamp, 20)) return null;
		if (linkDevice != null && !linkDevice.matches("[A-Za-z0-9_-]{1,128}")) return null;
		// A timestamp must be all digits and is only accepted alongside a device id. Twenty digits
		// can exceed a long, so parseLong may throw, which also rejects the push.
		if (timestamp != null && (!timestamp.matches("[0-9]{1,20}") || linkDevice == null)) return null;
		if (timestamp != null) {
			try {
				if (Long.parseLong(timestamp) > 253402300799L) return null;
			} catch (NumberFormatException ignored) { return null; }
		}
		// A push with no visible text and no data entries carries nothing to show or deliver.
		if (empty(title) && empty(body) && values.isEmpty()) return null;
		return new PushPayload(id, empty(title) ? "Notifier" : title, empty(body) ? "" : body, linkDevice, timestamp, values);
	}

	/**
	 * Null passes so optional fields stay optional; length is tested before scanning characters.
	 */
	private static boolean valid(String value, int limit) {
		if (value == null) return true;
		if (value.length() > limit) return false;
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			if (Character.isISOControl(character) && character != '\n' && character != '\t') return false;
		}
		return true;
	}

	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}
}

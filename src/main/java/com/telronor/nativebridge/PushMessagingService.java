/*
 * Turns incoming push messages into validated payloads, records each accepted one in the persisted
 * inbox, then posts a notification whose tap reopens the app's launcher activity. Token callbacks
 * hand the token straight to PushState. The enabled flag is checked on arrival, again before
 * building the notification, and once more under PushState.LOCK right before posting.
 * PushState.enable changes the flag under that same lock, so no notification is posted once a
 * disable has committed.
 */
package com.telronor.nativebridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

import org.json.JSONObject;

public final class PushMessagingService extends FirebaseMessagingService {
	@Override
	public void onRegistered(String token) {
		PushState.registered(this, token);
	}

	@Override
	public void onUnregistered(String token) {
		PushState.unregistered(this);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		receive(this, remoteMessage);
	}

	/**
	 * Static so any Context can drive it. The notification title and body are only fallbacks,
	 * because PushPayload.parse lets "title" and "body" data keys override them. An invalid
	 * payload is dropped without enqueueing anything.
	 */
	static void receive(final Context context, RemoteMessage remote) {
		if (!PushState.enabled(context)) return;
		RemoteMessage.Notification notification = remote.getNotification();
		PushPayload payload = PushPayload.parse(
			remote.getData(),
			remote.getMessageId(),
			notification == null ? null : notification.getTitle(),
			notification == null ? null : notification.getBody()
		);
		if (payload == null) return;
		JSONObject message = PushState.message(payload);
		// Enqueued before any notification work, so the inbox still gets the message when posting
		// is skipped (notifications off, no launcher, no icon) or fails.
		PushState.enqueue(context, "message", message, false);
		showNotification(context, payload, message);
	}

	private static void showNotification(Context context, PushPayload payload, JSONObject message) {
		if (!PushState.enabled(context) || !PushController.notificationsEnabled(context)) return;
		PushController.ensureChannel(context);
		PackageManager packages = context.getPackageManager();
		Intent launcher = packages.getLaunchIntentForPackage(context.getPackageName());
		// The tap intent targets the launcher component explicitly, so without one there is
		// nothing to open.
		if (launcher == null || launcher.getComponent() == null) return;
		String link = PushState.link(payload);
		// The random identifier keeps each tap intent distinct when PendingIntents are matched.
		// The separate random tap id gives every notification a fresh value of the kind
		// PushState.consumeTap records.
		Intent opened = new Intent().setComponent(launcher.getComponent())
			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.setIdentifier(UUID.randomUUID().toString())
			.putExtra(PushState.EXTRA_MESSAGE, message.toString())
			.putExtra(PushState.EXTRA_TAP_ID, UUID.randomUUID().toString());
		// A device link turns the tap into ACTION_VIEW carrying the portal URI; otherwise it is a
		// plain launch.
		if (link != null) opened.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
		else opened.setAction(Intent.ACTION_MAIN);
		// Also used as the notification id, so each push gets its own PendingIntent and its own
		// slot under NOTIFICATION_TAG instead of replacing the last one.
		int requestCode = PushState.nextNotificationId(context);
		PendingIntent intent = PendingIntent.getActivity(
			context,
			requestCode,
			opened,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
		int icon = context.getResources().getIdentifier("telronor_push_icon", "drawable", context.getPackageName());
		// getIdentifier returns 0 when the drawable is absent, and a notification needs a small
		// icon, so nothing is posted.
		if (icon == 0) return;
		Notification built = new NotificationCompat.Builder(context, PushState.CHANNEL)
			.setSmallIcon(icon)
			.setContentTitle(payload.title)
			.setContentText(payload.body)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(payload.body))
			.setContentIntent(intent)
			.setAutoCancel(true)
			.setCategory(NotificationCompat.CATEGORY_EVENT)
			.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
			.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A SecurityException from posting is swallowed; the message is already in the inbox.
		if (manager != null) try {
			synchronized (PushState.LOCK) {
				if (PushState.enabled(context)) manager.notify(PushState.NOTIFICATION_TAG, requestCode, built);
			}
		} catch (SecurityException ignored) { }
	}
}

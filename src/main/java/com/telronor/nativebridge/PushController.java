/*
 * Connects a Cordova plugin to Firebase Cloud Messaging. It reports capabilities, asks for the
 * notification permission, registers and unregisters with the SDK, streams state and queued inbox
 * events to one kept-alive web callback, and turns tapped-notification intents into deep links.
 * SDK register and unregister steps are chained on a static single-thread executor through the
 * static sdkOperation task, so they run in order even across controller instances. Each operation
 * bumps generation, and main-looper completions and timeouts are dropped once it moves on or the
 * controller is destroyed. Static hooks reach the newest controller through a weak reference, and
 * persistent state lives in PushState.
 */
package com.telronor.nativebridge;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushController {
	/**
	 * Request code handed to cordova.requestPermission for the POST_NOTIFICATIONS prompt.
	 */
	static final int PERMISSION_REQUEST = 2303;

	/**
	 * A single thread, so chained SDK continuations and auto-init reconciliation run one at a time
	 * in submission order, shared by every controller.
	 */
	private static final ExecutorService SDK_EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * Most recently constructed controller, read by the static registrationChanged and
	 * inboxChanged hooks; destroy clears it only while it still points at that controller.
	 */
	private static volatile WeakReference<PushController> current = new WeakReference<>(null);
	/**
	 * Tail of the SDK operation chain; continueWithTask runs its continuation whatever the
	 * previous outcome, so a failed step never blocks the next one.
	 */
	private static volatile Task<Void> sdkOperation;

	private final CordovaInterface cordova;
	private final CordovaPlugin plugin;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CallbackContext permissionCallback;
	/**
	 * The caller waiting on the running register or unregister; a repeated unregister replaces it
	 * and a timeout nulls it.
	 */
	private CallbackContext operationCallback;
	private CallbackContext eventCallback;
	private boolean destroyed;
	private boolean operationRunning;
	private boolean unregistering;
	/**
	 * Incremented when an operation starts, so completions captured for an older value are
	 * ignored.
	 */
	private int generation;

	PushController(CordovaInterface cordova, CordovaPlugin plugin) {
		this.cordova = cordova;
		this.plugin = plugin;
		this.context = cordova.getActivity().getApplicationContext();
		current = new WeakReference<>(this);
		ensureChannel(context);
		// Brings SDK auto-init in line with the stored enabled flag; if an SDK operation is still
		// pending, the check waits for it so it sees that outcome instead of racing it.
		if (configured()) {
			try {
				final FirebaseMessaging messaging = messaging();
				Task<Void> pending = sdkOperation;
				if (pending == null || pending.isComplete()) {
					SDK_EXECUTOR.execute(() -> restoreAutoInit(messaging));
				} else {
					pending.addOnCompleteListener(
						SDK_EXECUTOR, task -> restoreAutoInit(messaging));
				}
			} catch (RuntimeException ignored) {
			}
		}
	}

	void capabilities(CallbackContext callbackContext) {
		JSONObject value = new JSONObject();
		final boolean configured = configured();
		final boolean playServices = playServices();
		PushState.put(value, "apiVersion", 1);
		// supported needs both a configured Firebase app and available Play services;
		// permissionRequired is true from API 33.
		PushState.put(value, "supported", configured && playServices);
		PushState.put(value, "configured", configured);
		PushState.put(value, "googlePlayServices", playServices);
		PushState.put(value, "permissionRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
		PushState.put(value, "permissionGranted", permissionGranted());
		PushState.put(value, "notificationsEnabled", notificationsEnabled(context));
		PushState.put(value, "channelId", PushState.CHANNEL);
		PushState.put(value, "enabled", PushState.enabled(context));
		PushState.put(value, "registration", PushState.registration(context));
		callbackContext.success(value);
	}

	void requestPermission(CallbackContext callbackContext) {
		// Only one permission prompt may be pending at a time.
		if (permissionCallback != null) {
			fail(callbackContext, "PUSH_BUSY",
				"Запрос разрешения уже выполняется");
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || permissionGranted()) {
			callbackContext.success(permissionState());
			return;
		}
		permissionCallback = callbackContext;
		// Recorded before prompting so permissionState can tell a first-time false rationale from
		// a permanent refusal.
		PushState.prefs(context).edit()
			.putBoolean("permissionRequested", true)
			.apply();
		try {
			cordova.requestPermission(
				plugin, PERMISSION_REQUEST, Manifest.permission.POST_NOTIFICATIONS);
		} catch (RuntimeException error) {
			permissionCallback = null;
			fail(callbackContext, "PUSH_UNAVAILABLE",
				"Не удалось запросить разрешение на уведомления");
		}
	}

	/**
	 * Answers the pending request once, with the state read after the prompt; the field is cleared
	 * first, so a second call does nothing.
	 */
	void permissionResult() {
		CallbackContext callback = permissionCallback;
		permissionCallback = null;
		if (callback != null) {
			callback.success(permissionState());
		}
	}

	private JSONObject permissionState() {
		final boolean granted = permissionGranted();
		final boolean requested = PushState.prefs(context)
			.getBoolean("permissionRequested", false);
		// Example on API 33, not granted: never requested gives true; requested with the rationale
		// now false gives false.
		final boolean shouldShowRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted && (
			// Before the first request, Android reports false too. The web layer
			// must still allow that first request, while rejecting a repeated
			// request after the user selected “Don't ask again”.
			!requested || cordova.getActivity().shouldShowRequestPermissionRationale(
				Manifest.permission.POST_NOTIFICATIONS));
		JSONObject value = new JSONObject();
		PushState.put(value, "granted", granted);
		PushState.put(value, "canRequestAgain", shouldShowRationale);
		PushState.put(value, "notificationsEnabled", notificationsEnabled(context));
		return value;
	}

	void register(boolean userInitiated, CallbackContext callbackContext) {
		if (operationRunning) {
			fail(callbackContext, "PUSH_BUSY",
				"Регистрация уведомлений уже выполняется");
			return;
		}
		// Only a user-initiated call may turn push on; other calls need the stored flag to be
		// enabled already.
		if (!userInitiated && !PushState.enabled(context)) {
			fail(callbackContext, "PUSH_NOT_ENABLED",
				"Уведомления ещё не включены");
			return;
		}
		if (!configured() || !playServices()) {
			fail(callbackContext, "PUSH_UNAVAILABLE",
				"Служба push-уведомлений недоступна");
			return;
		}
		if (!permissionGranted() || !notificationsEnabled(context)) {
			fail(callbackContext, "PUSH_PERMISSION_DENIED",
				"Разрешите уведомления в настройках приложения");
			return;
		}
		// Any later register, unregister or destroy makes this operation's completions stale.
		final int expectedGeneration = ++generation;
		operationRunning = true;
		operationCallback = callbackContext;
		if (userInitiated) {
			// Enabled is stored before publishState, so the subscriber sees it at once, and before
			// queuing, so startRegistration's check passes.
			PushState.enable(context, true);
		}
		publishState();
		final FirebaseMessaging messaging;
		try {
			messaging = messaging();
			Task<Void> previous = sdkOperation;
			if (previous == null) {
				previous = Tasks.forResult(null);
			}
			sdkOperation = previous.continueWithTask(
				SDK_EXECUTOR, ignored -> startRegistration(messaging));
			// The timeout only answers the caller; operationRunning stays set, so further register
			// calls get PUSH_BUSY until the SDK task settles.
			timeout(expectedGeneration, "PUSH_REGISTRATION_FAILED",
				"Служба регистрации не ответила; повторите позже");
			// Completions are posted to the main looper, where the controller fields are otherwise
			// changed.
			sdkOperation.addOnCompleteListener(task -> handler.post(() -> {
				if (!matches(expectedGeneration)) {
					return;
				}
				if (!task.isSuccessful()) {
					finishError("PUSH_REGISTRATION_FAILED",
						"Не удалось зарегистрировать уведомления");
					return;
				}
				// After SDK registration, the Firebase installation ID is stored as the
				// registration identifier.
				FirebaseInstallations.getInstance().getId()
					.addOnCompleteListener(identity -> handler.post(() -> {
						if (!matches(expectedGeneration)) {
							return;
						}
						if (!identity.isSuccessful() || identity.getResult() == null) {
							finishError("PUSH_REGISTRATION_FAILED",
								"Не удалось получить адрес уведомлений");
							return;
						}
						PushState.registered(context, identity.getResult());
						CallbackContext callback = operationCallback;
						// Cleared before answering, so a busy check made from the success handler
						// already sees the operation as finished.
						clearOperation();
						if (callback != null) {
							callback.success(PushState.registration(context));
						}
					}));
			}));
		} catch (RuntimeException error) {
			finishError("PUSH_REGISTRATION_FAILED",
				"Не удалось зарегистрировать уведомления");
		}
	}

	void unregister(CallbackContext callbackContext) {
		// Local disablement takes effect immediately, even while the
		// asynchronous teardown is unfinished or has failed.
		PushState.enable(context, false);
		clearNotifications();
		publishState();
		// Without a Firebase app there is nothing to tear down, so local disablement is the whole
		// result.
		if (!configured()) {
			callbackContext.success(disabledState());
			return;
		}
		// A repeat while teardown runs re-disables auto-init, cancels the earlier caller and
		// adopts the new one under the same generation; the running teardown's completion answers
		// it, with a fresh 30 s timeout as backstop.
		if (unregistering) {
			try {
				messaging().setAutoInitEnabled(false);
			} catch (RuntimeException ignored) {
			}
			fail(operationCallback, "PUSH_CANCELLED",
				"Повторный запрос отключения уведомлений");
			operationCallback = callbackContext;
			timeout(generation, "PUSH_UNREGISTRATION_FAILED",
				"Служба отключения не ответила; локально уведомления отключены");
			return;
		}
		// Cancels any pending register caller; the generation bump below also makes that
		// register's completions stale.
		fail(operationCallback, "PUSH_CANCELLED",
			"Регистрация отменена отключением уведомлений");
		final int expectedGeneration = ++generation;
		operationRunning = true;
		unregistering = true;
		operationCallback = callbackContext;
		try {
			final FirebaseMessaging messaging = messaging();
			// Prevent the SDK from registering itself again; the token is
			// deleted below.
			messaging.setAutoInitEnabled(false);
			timeout(expectedGeneration, "PUSH_UNREGISTRATION_FAILED",
				"Служба отключения не ответила; локально уведомления отключены");
			Task<Void> previous = sdkOperation;
			if (previous == null) {
				previous = Tasks.forResult(null);
			}
			sdkOperation = previous.continueWithTask(
				SDK_EXECUTOR, ignored -> stopRegistration(messaging));
			sdkOperation.addOnCompleteListener(task -> handler.post(() -> {
				if (!matches(expectedGeneration)) {
					return;
				}
				if (!task.isSuccessful()) {
					finishError("PUSH_UNREGISTRATION_FAILED",
						"Локально уведомления отключены; повторите отключение позже");
					return;
				}
				CallbackContext callback = operationCallback;
				clearOperation();
				if (callback != null) {
					callback.success(disabledState());
				}
			}));
		} catch (RuntimeException error) {
			finishError("PUSH_UNREGISTRATION_FAILED",
				"Локально уведомления отключены; повторите отключение позже");
		}
	}

	/**
	 * Captures the callback present when armed; after 30000 ms it fails it only if the same
	 * operation and the same callback are still pending. Example: a repeated unregister swaps the
	 * callback, so the first timeout finds a different one and stays silent.
	 */
	private void timeout(
		final int expectedGeneration,
		final String code,
		final String message) {
		final CallbackContext callback = operationCallback;
		handler.postDelayed(() -> {
			if (!matches(expectedGeneration)
				|| operationCallback == null
				|| operationCallback != callback) {
				return;
			}
			fail(callback, code, message);
			// Nulled so the operation's eventual completion finds no caller left to answer.
			operationCallback = null;
		}, 30000);
	}

	/**
	 * Runs on SDK_EXECUTOR under PushState.LOCK; if push was disabled between queuing and running,
	 * it fails with CancellationException instead of turning auto-init back on.
	 */
	private Task<Void> startRegistration(FirebaseMessaging messaging) {
		synchronized (PushState.LOCK) {
			if (!PushState.enabled(context)) {
				return Tasks.forException(
					new CancellationException("Push disabled"));
			}
			messaging.setAutoInitEnabled(true);
			return messaging.register();
		}
	}

	/**
	 * Runs on SDK_EXECUTOR; the lock keeps it from interleaving with startRegistration's enabled
	 * check.
	 */
	private void restoreAutoInit(FirebaseMessaging messaging) {
		try {
			synchronized (PushState.LOCK) {
				final boolean enabled = PushState.enabled(context);
				final Task<Void> operation = sdkOperation;
				// Leave auto-init alone while an enabled registration is still queued.
				if (!enabled || operation == null || operation.isComplete()) {
					messaging.setAutoInitEnabled(enabled);
				}
			}
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Has no enabled check, so a queued teardown always runs once reached.
	 */
	private Task<Void> stopRegistration(FirebaseMessaging messaging) {
		messaging.setAutoInitEnabled(false);
		return messaging.unregister();
	}

	/**
	 * True only for the newest operation, while it still counts as running and the controller is
	 * live.
	 */
	private boolean matches(int expectedGeneration) {
		return !destroyed && operationRunning
			&& generation == expectedGeneration;
	}

	private void clearOperation() {
		operationRunning = false;
		unregistering = false;
		operationCallback = null;
	}

	/**
	 * Clears the operation before failing, so the error handler sees no operation running.
	 */
	private void finishError(String code, String message) {
		CallbackContext callback = operationCallback;
		clearOperation();
		fail(callback, code, message);
	}

	void subscribe(CallbackContext callbackContext) {
		// A previous subscriber is released with NO_RESULT before being replaced; the new one then
		// gets the current state and any queued inbox entries.
		if (eventCallback != null) {
			eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
		}
		eventCallback = callbackContext;
		publishState();
		drain();
	}

	private void publishState() {
		JSONObject value = new JSONObject();
		PushState.put(value, "type", "state");
		PushState.put(value, "enabled", PushState.enabled(context));
		PushState.put(value, "registration", PushState.registration(context));
		emit(value);
	}

	/**
	 * Unlike publishState this carries only the registration, for changes reported through
	 * registrationChanged.
	 */
	private void publishRegistration() {
		JSONObject value = new JSONObject();
		PushState.put(value, "type", "registration");
		PushState.put(value, "registration", PushState.registration(context));
		emit(value);
	}

	private void emit(JSONObject value) {
		if (eventCallback == null || destroyed) {
			return;
		}
		PluginResult result = new PluginResult(
			PluginResult.Status.OK, value);
		// Keeping the callback lets the same subscriber receive later events.
		result.setKeepCallback(true);
		eventCallback.sendPluginResult(result);
	}

	private void drain() {
		if (eventCallback == null || destroyed) {
			return;
		}
		// Takes the queued entries from PushState; entries that are not JSON objects are skipped.
		JSONArray entries = PushState.drain(context);
		for (int index = 0; index < entries.length(); index++) {
			JSONObject value = entries.optJSONObject(index);
			if (value != null) {
				emit(value);
			}
		}
	}

	/**
	 * May be called from any thread; the work is posted to the controller's main-looper handler.
	 */
	static void registrationChanged() {
		PushController controller = current.get();
		if (controller != null) {
			controller.handler.post(controller::publishRegistration);
		}
	}

	static void inboxChanged() {
		PushController controller = current.get();
		if (controller != null) {
			controller.handler.post(controller::drain);
		}
	}

	/**
	 * Any RuntimeException while probing the extras counts as a push intent.
	 */
	static boolean isPushIntent(Intent intent) {
		try {
			return intent != null
				&& (intent.hasExtra(PushState.EXTRA_MESSAGE)
					|| intent.hasExtra("google.message_id"));
		} catch (RuntimeException ignored) {
			return true;
		}
	}

	/**
	 * Returns the deep link to open, or null when the intent is not a usable push tap.
	 */
	String handleIntent(Intent intent) {
		try {
			return readIntent(intent);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private String readIntent(Intent intent) {
		// Taps are ignored while push is disabled.
		if (intent == null || !PushState.enabled(context)) {
			return null;
		}
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}
		Object raw = extras.get(PushState.EXTRA_MESSAGE);
		PushPayload payload;
		String identity;
		// Two shapes: the controller's own JSON under EXTRA_MESSAGE, capped at 16 * 1024 = 16384
		// chars, or an SDK data message identified by google.message_id.
		if (raw instanceof String) {
			String text = (String) raw;
			if (text.length() > 16 * 1024) {
				return null;
			}
			try {
				payload = PushState.payload(new JSONObject(text));
			} catch (JSONException ignored) {
				return null;
			}
			Object rawIdentity = extras.get(PushState.EXTRA_TAP_ID);
			identity = rawIdentity instanceof String
				? (String) rawIdentity : null;
		} else {
			Object rawMessageId = extras.get("google.message_id");
			if (!(rawMessageId instanceof String)) {
				return null;
			}
			Map<String, String> entries = new HashMap<>();
			// SDK metadata keys are dropped so only data fields reach PushPayload.parse.
			for (String key : extras.keySet()) {
				if (key.startsWith("google.")
					|| key.startsWith("gcm.")
					|| "from".equals(key)
					|| "collapse_key".equals(key)
					|| "message_type".equals(key)) {
					continue;
				}
				Object value = extras.get(key);
				if (!(value instanceof String)) {
					if ("title".equals(key) || "body".equals(key)
						|| "device_id".equals(key) || "timestamp".equals(key)) {
						// A non-string value under one of these reserved names
						// makes the payload ambiguous; reject it.
						return null;
					}
					continue;
				}
				entries.put(key, (String) value);
			}
			// The SDK's notification title and body serve as fallbacks when the data fields lack
			// them.
			String fallbackTitle = string(extras, "gcm.n.title");
			String fallbackBody = string(extras, "gcm.n.body");
			payload = PushPayload.parse(
				entries, (String) rawMessageId,
				fallbackTitle, fallbackBody);
			// The prefix keeps SDK message IDs apart from EXTRA_TAP_ID identities in consumeTap.
			identity = "sdk:" + rawMessageId;
		}
		// The tap is queued only when PushState.consumeTap accepts its identity.
		if (payload == null || !PushState.consumeTap(context, identity)) {
			return null;
		}
		String link = PushState.link(payload);
		// The last argument records whether the tap also yields a link.
		PushState.enqueue(context, "tap", PushState.message(payload), link != null);
		return link;
	}

	private static String string(Bundle extras, String key) {
		Object value = extras.get(key);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Creating a channel that already exists does not override the user's settings for it, so this
	 * may run on every start.
	 */
	static void ensureChannel(Context context) {
		NotificationManager manager =
			context.getSystemService(NotificationManager.class);
		if (manager != null) {
			manager.createNotificationChannel(new NotificationChannel(
				PushState.CHANNEL, "События камер",
				NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	/**
	 * The app-level switch comes first; then a channel set to IMPORTANCE_NONE counts as blocked,
	 * while a missing channel counts as enabled.
	 */
	static boolean notificationsEnabled(Context context) {
		if (!NotificationManagerCompat.from(context)
			.areNotificationsEnabled()) {
			return false;
		}
		NotificationManager manager =
			context.getSystemService(NotificationManager.class);
		NotificationChannel channel = manager == null ? null
			: manager.getNotificationChannel(PushState.CHANNEL);
		return channel == null
			|| channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
	}

	private boolean permissionGranted() {
		// Below API 33 notifications need no runtime permission.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		return cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS);
	}

	private boolean configured() {
		try {
			// FirebaseApp.getInstance throws IllegalStateException when no default app is
			// initialized.
			return FirebaseApp.getInstance().getOptions().getApplicationId() != null;
		} catch (IllegalStateException ignored) {
			return false;
		}
	}

	private boolean playServices() {
		return GoogleApiAvailabilityLight.getInstance()
			.isGooglePlayServicesAvailable(context)
				== ConnectionResult.SUCCESS;
	}

	private FirebaseMessaging messaging() {
		return FirebaseMessaging.getInstance();
	}

	private JSONObject disabledState() {
		JSONObject value = new JSONObject();
		PushState.put(value, "enabled", false);
		PushState.put(value, "registration", null);
		return value;
	}

	/**
	 * Walks the app's active notifications and cancels only those posted with the push tag.
	 */
	private void clearNotifications() {
		NotificationManager manager =
			context.getSystemService(NotificationManager.class);
		if (manager == null) {
			return;
		}
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			final String tag = notification.getTag();
			// Clear only notifications posted with the push tag.
			if (PushState.NOTIFICATION_TAG.equals(tag)) {
				manager.cancel(tag, notification.getId());
			}
		}
	}

	/**
	 * Ends the subscription and cancels pending callbacks, but leaves operationRunning as it is,
	 * so a running operation's completion finds no caller.
	 */
	void reset() {
		if (eventCallback != null) {
			eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
		}
		eventCallback = null;
		fail(permissionCallback, "PUSH_CANCELLED",
			"Страница закрыта");
		permissionCallback = null;
		fail(operationCallback, "PUSH_CANCELLED",
			"Страница закрыта");
		operationCallback = null;
	}

	/**
	 * Setting destroyed makes matches and emit refuse all further work; current is cleared only if
	 * it still points here, so a newer controller stays reachable.
	 */
	void destroy() {
		reset();
		destroyed = true;
		if (current.get() == this) {
			current.clear();
		}
	}

	private static void fail(CallbackContext callback,
		String code, String message) {
		TelroNorNative.fail(callback, code, message);
	}
}

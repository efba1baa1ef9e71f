/*
 * Manages the audio side of an in-app voice call for a Cordova plugin. It asks for microphone and
 * optional Bluetooth permission, takes transient voice-communication audio focus, switches the
 * audio mode to in-communication, lists output devices, routes audio to a chosen one, and puts the
 * earlier settings back when the call ends. On Android 12 and later, routing goes through the
 * communication-device API wrapped by Api31; older versions toggle speakerphone and Bluetooth SCO
 * and are polled. Every begin and end bumps a generation counter, so delayed checks posted for an
 * older call stop themselves. A proximity wake lock with touch blocking is held while the earpiece
 * is the active device.
 */
package com.telronor.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CallAudio {
    /**
     * Request code that prepare passes to cordova.requestPermissions when some permissions are
     * still missing.
     */
    static final int PERMISSION_REQUEST = 2302;
    /**
     * How long awaitRoute keeps checking every 50 ms before it fails with AUDIO_ROUTE_TIMEOUT and
     * ends the call; 30000 / 50 gives about 600 checks.
     */
    private static final long ROUTE_TIMEOUT_MS = 30000L;

    private final Activity activity;
    private final CordovaInterface cordova;
    private final CordovaPlugin plugin;
    private final AudioManager audio;
    private final PowerManager power;
    private final SensorManager sensors;
    private final Sensor proximitySensor;
    /**
     * True only when a proximity sensor exists and the power manager supports the proximity
     * screen-off wake lock level; when false, updateProximity only releases.
     */
    private final boolean proximitySupported;
    /**
     * Device callbacks, proximity readings, focus changes and the 50 ms and 300 ms polls are all
     * delivered on this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioDeviceCallback deviceListener;
    private final SensorEventListener proximityListener;
    /**
     * Null below API 31 or when there is no AudioManager; whether it is null chooses between the
     * communication-device path and the legacy speakerphone/SCO path throughout the class.
     */
    private final Api31 api31;
    /**
     * Pending prepare answer; while it is set, another prepare fails with CALL_BUSY.
     */
    private CallbackContext prepareCallback;
    /**
     * Set while begin waits for the mode to settle; during that time state reports active as false
     * and select refuses.
     */
    private CallbackContext beginCallback;
    /**
     * Set while a route switch is unconfirmed; it blocks another select and keeps the proximity
     * lock off.
     */
    private CallbackContext routeCallback;
    /**
     * Kept callback that receives event snapshots; subscribe replaces it, and reset and destroy
     * close it.
     */
    private CallbackContext eventCallback;
    private BroadcastReceiver scoReceiver;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock proximityLock;
    private boolean sensorRegistered;
    /**
     * True only when this class added FLAG_NOT_TOUCHABLE, so it never clears a flag that was set
     * elsewhere.
     */
    private boolean touchBlocked;
    /**
     * Starts true; pause clears it and resume sets it again, and prepare and begin refuse while it
     * is false.
     */
    private boolean foreground = true;
    private boolean active;
    private boolean destroyed;
    private boolean prepareBluetooth;
    /**
     * Records whether begin added FLAG_KEEP_SCREEN_ON, so end clears the flag only in that case.
     */
    private boolean keepScreenOnAdded;
    /**
     * Last SCO audio state from the broadcast; the legacy currentId trusts isBluetoothScoOn only
     * while this is true.
     */
    private boolean scoConnected;
    /**
     * Marks SCO started by select, so stopOwnSco never stops a SCO link this class did not open.
     */
    private boolean scoStarted;
    /**
     * These three fields hold the speaker, SCO and mode settings read in begin; end writes them
     * back.
     */
    private boolean oldSpeaker;
    private boolean oldSco;
    private int oldMode;
    // Bumped on every begin/end so that delayed checks of an older call stop themselves.
    private int generation;
    /**
     * Last device id that refreshDevices saw, compared with the new one to decide whether to emit
     * deviceChanged.
     */
    private String selectedId;
    /**
     * Id passed to select; awaitRoute waits until currentId reports this same decimal string.
     */
    private String requestedDeviceId;

    /**
     * Looks up the system services, builds the listeners, and registers the device callback plus
     * either the Api31 listeners or the SCO receiver; destroy undoes these registrations.
     */
    CallAudio(CordovaInterface cordova, CordovaPlugin plugin) {
        this.cordova = cordova;
        this.plugin = plugin;
        activity = cordova.getActivity();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // With no SensorManager or no proximity sensor this stays null, and proximitySupported
        // then stays false.
        proximitySensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        proximitySupported = power != null && proximitySensor != null
            && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        deviceListener = new AudioDeviceCallback() {
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) { refreshDevices(true); }
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { refreshDevices(true); }
        };
        proximityListener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {
                // Ignores readings that arrive while no call is active or after releaseProximity
                // has dropped the listener.
                if (!active || !sensorRegistered || event.values.length == 0) return;
                // A reading counts as near when it is below both the sensor's maximum range and 5.
                // For example, a sensor with maximum range 8 that reports 0 blocks touch, because
                // 0 < 8 and 0 < 5; a report of 8 unblocks it.
                boolean near = event.values[0] < proximitySensor.getMaximumRange()
                    && event.values[0] < 5f;
                setTouchBlocked(near);
            }
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        api31 = audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new Api31() : null;
        if (audio != null) {
            audio.registerAudioDeviceCallback(deviceListener, handler);
            // On API 31 and later, route and mode listeners drive refreshes; otherwise the SCO
            // broadcast receiver keeps scoConnected current.
            if (api31 != null) api31.register(); else registerScoReceiver();
        }
    }

    /**
     * Reports device features and permission grants without changing any audio state; supported
     * and audioRouting turn false after destroy.
     */
    void capabilities(CallbackContext callback) {
        try {
            JSONObject result = new JSONObject();
            result.put("apiVersion", 1);
            result.put("supported", audio != null && !destroyed);
            result.put("foregroundOnly", true);
            result.put("microphone", activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
            result.put("microphoneGranted", granted(Manifest.permission.RECORD_AUDIO));
            result.put("audioRouting", audio != null && !destroyed);
            result.put("preciseDeviceRouting", api31 != null);
            result.put("proximity", proximitySupported);
            result.put("bluetoothPermissionRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
            result.put("bluetoothGranted", bluetoothGranted());
            callback.success(result);
        } catch (JSONException error) {
            fail(callback, "CALL_NOT_AVAILABLE", "Аудиофункции недоступны");
        }
    }

    /**
     * Collects the permissions that are still missing. With none missing it answers at once
     * through permissionResult; otherwise it shows the system prompt and leaves prepareCallback
     * pending.
     */
    void prepare(JSONObject options, CallbackContext callback) {
        if (!available(callback)) return;
        if (!foreground) {
            fail(callback, "CALL_BACKGROUND", "Откройте приложение для начала разговора");
            return;
        }
        if (prepareCallback != null) {
            fail(callback, "CALL_BUSY", "Запрос разрешений уже выполняется");
            return;
        }
        // Defaults to false. BLUETOOTH_CONNECT is requested only on API 31 and later, because
        // bluetoothGranted treats older versions as granted.
        prepareBluetooth = options != null && options.optBoolean("bluetooth", false);
        // Stored before the checks so that the immediate permissionResult call below finds it.
        prepareCallback = callback;
        ArrayList<String> missing = new ArrayList<String>();
        if (!granted(Manifest.permission.RECORD_AUDIO)) missing.add(Manifest.permission.RECORD_AUDIO);
        if (prepareBluetooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !bluetoothGranted()) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (missing.isEmpty()) {
            permissionResult();
            return;
        }
        try {
            cordova.requestPermissions(plugin, PERMISSION_REQUEST, missing.toArray(new String[0]));
        } catch (RuntimeException error) {
            // Cleared so that a later prepare is not refused as busy after a failed prompt.
            prepareCallback = null;
            fail(callback, "CALL_NOT_AVAILABLE", "Не удалось запросить доступ к микрофону");
        }
    }

    /**
     * Answers the pending prepare with the grants as they stand now, whatever the user chose.
     * Clearing the field first means a second call finds nothing and returns.
     */
    void permissionResult() {
        CallbackContext callback = prepareCallback;
        prepareCallback = null;
        if (callback == null) return;
        try {
            JSONObject result = new JSONObject();
            result.put("microphone", new JSONObject()
                .put("granted", granted(Manifest.permission.RECORD_AUDIO)));
            result.put("bluetooth", new JSONObject()
                .put("requested", prepareBluetooth)
                .put("granted", bluetoothGranted()));
            callback.success(result);
            // Announces the device list again, because communicationDevices hides Bluetooth
            // devices until Bluetooth permission is granted.
            refreshDevices(true);
        } catch (JSONException error) {
            fail(callback, "CALL_NOT_AVAILABLE", "Не удалось проверить разрешения");
        }
    }

    /**
     * Takes focus, switches to MODE_IN_COMMUNICATION and marks the call active, but answers the
     * callback only later through awaitBegin, once the mode is confirmed.
     */
    void begin(CallbackContext callback) {
        if (!available(callback)) return;
        if (!foreground) {
            fail(callback, "CALL_BACKGROUND", "Разговор доступен только в открытом приложении");
            return;
        }
        if (!granted(Manifest.permission.RECORD_AUDIO)) {
            fail(callback, "MICROPHONE_PERMISSION_DENIED", "Разрешите доступ к микрофону");
            return;
        }
        // A repeated begin fails with CALL_BUSY while the first is still settling; once it has
        // settled, the call gets the current state instead.
        if (active) {
            if (beginCallback != null) {
                fail(callback, "CALL_BUSY", "Разговор ещё подготавливается");
            } else {
                sendState(callback);
            }
            return;
        }
        // Refuses whenever another mode, such as ringtone or in-call, is set, so a running phone
        // call is never taken over.
        if (audio.getMode() != AudioManager.MODE_NORMAL) {
            fail(callback, "CALL_BUSY", "Звуковая система занята другим разговором");
            return;
        }
        oldMode = audio.getMode();
        oldSpeaker = audio.isSpeakerphoneOn();
        oldSco = audio.isBluetoothScoOn();
        // The focus listener keeps this sequence, so a loss reported after this call ended, or
        // after a newer call began, is ignored.
        final int sequence = ++generation;
        try {
            // Permanent and transient losses end the call; other focus changes, such as may-duck
            // losses, are not matched.
            AudioManager.OnAudioFocusChangeListener onFocusChange = focusChange -> {
                if (active && generation == sequence
                    && (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                    end("focus-loss", null);
                }
            };
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(onFocusChange, handler)
                .build();
            // A denied request is abandoned and cleared, so focusRequest never holds a request
            // that was not granted.
            if (audio.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audio.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
                fail(callback, "AUDIO_FOCUS_DENIED", "Не удалось получить звуковой фокус");
                return;
            }
            // Active is set before the mode change so that a failure from here on goes through
            // end, which restores the mode and releases focus.
            active = true;
            beginCallback = callback;
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The flag is added only when it was not already set, so that end removes only what
            // begin added.
            keepScreenOnAdded = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
            if (keepScreenOnAdded) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The begin callback is answered within a 5 s deadline, polled every 50 ms, which is
            // about 100 checks.
            awaitBegin(generation, SystemClock.uptimeMillis() + 5_000L);
            // The legacy path has no route or mode listener, so the device state is re-read every
            // 300 ms for this generation.
            if (api31 == null) pollLegacy(generation);
        } catch (RuntimeException error) {
            beginCallback = null;
            // beginCallback is cleared first so that end does not also fail it with CALL_ENDED;
            // the caller gets only the failure below.
            if (active) end("error", null);
            else if (focusRequest != null) {
                try { audio.abandonAudioFocusRequest(focusRequest); } catch (RuntimeException ignored) {}
                focusRequest = null;
            }
            fail(callback, "CALL_NOT_AVAILABLE", "Не удалось подготовить звук разговора");
        }
    }

    /**
     * Resolves begin once the mode reads MODE_IN_COMMUNICATION and, on API 31 and later, a
     * communication device is reported. A ringtone or in-call mode ends the call as interrupted,
     * and passing the deadline ends it with an error.
     */
    private void awaitBegin(final int sequence, final long deadline) {
        if (!active || generation != sequence || beginCallback == null) return;
        if (audio.getMode() == AudioManager.MODE_RINGTONE
            || audio.getMode() == AudioManager.MODE_IN_CALL) {
            end("interrupted", null);
            return;
        }
        if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION
            && (api31 == null || api31.current() != null)) {
            refreshDevices(false);
            // refreshDevices can end the call as interrupted, which clears beginCallback, so the
            // guard is checked again.
            if (!active || generation != sequence || beginCallback == null) return;
            CallbackContext callback = beginCallback;
            beginCallback = null;
            sendState(callback);
            return;
        }
        if (SystemClock.uptimeMillis() >= deadline) {
            // The callback is taken out before end runs, so end does not fail it with CALL_ENDED
            // and the specific error below is sent instead.
            CallbackContext callback = beginCallback;
            beginCallback = null;
            end("error", null);
            fail(callback, "CALL_NOT_AVAILABLE", "Не удалось включить режим разговора");
            return;
        }
        handler.postDelayed(() -> awaitBegin(sequence, deadline), 50L);
    }

    void devices(CallbackContext callback) {
        if (!available(callback)) return;
        refreshDevices(false);
        sendState(callback);
    }

    /**
     * Looks up the id among the listed communication devices and rejects ids that are unknown or
     * not selectable. It applies the route, then leaves confirmation to awaitRoute.
     */
    void select(String id, CallbackContext callback) {
        if (!available(callback)) return;
        if (!active || beginCallback != null) {
            fail(callback, "CALL_NOT_ACTIVE", "Сначала подготовьте разговор");
            return;
        }
        if (routeCallback != null) {
            fail(callback, "CALL_BUSY", "Аудиоустройство ещё переключается");
            return;
        }
        AudioDeviceInfo selected = null;
        for (AudioDeviceInfo device : communicationDevices()) {
            // Ids are compared as the decimal string of getId, the same form that state reports.
            if (Integer.toString(device.getId()).equals(id) && selectable(device)) {
                selected = device;
                break;
            }
        }
        if (selected == null) {
            fail(callback, "AUDIO_ROUTE_UNAVAILABLE", "Аудиоустройство недоступно");
            return;
        }
        requestedDeviceId = id;
        routeCallback = callback;
        try {
            // The proximity lock is dropped for the switch. updateProximity will not take it again
            // while routeCallback is set, so it returns only after awaitRoute confirms the route.
            releaseProximity();
            if (api31 != null) {
                // If the system rejects setCommunicationDevice, the whole call ends rather than
                // only the route request.
                if (!api31.select(selected)) {
                    routeCallback = null;
                    end("error", null);
                    fail(callback, "AUDIO_ROUTE_FAILED", "Система не смогла выбрать аудиоустройство");
                    return;
                }
            } else if (selected.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                audio.setSpeakerphoneOn(false);
                // SCO is started at most once per call; scoStarted lets later selects and end know
                // that this class opened it.
                if (!scoStarted) {
                    audio.startBluetoothSco();
                    scoStarted = true;
                }
                audio.setBluetoothScoOn(true);
            } else {
                // Any SCO this class opened is stopped. The speaker is then turned on only for the
                // built-in speaker, so the earpiece is chosen by leaving the speaker off.
                stopOwnSco();
                audio.setBluetoothScoOn(false);
                audio.setSpeakerphoneOn(selected.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
            }
            awaitRoute(generation, SystemClock.uptimeMillis() + ROUTE_TIMEOUT_MS);
        } catch (RuntimeException error) {
            routeCallback = null;
            end("error", null);
            fail(callback, "AUDIO_ROUTE_FAILED", "Не удалось переключить аудиоустройство");
        }
    }

    /**
     * Polls every 50 ms until currentId matches the requested id. On the legacy path a SCO target
     * is confirmed only after the broadcast sets scoConnected, so that wait can run up to
     * ROUTE_TIMEOUT_MS.
     */
    private void awaitRoute(final int sequence, final long deadline) {
        if (!active || generation != sequence || routeCallback == null) return;
        refreshDevices(false);
        // refreshDevices may have ended the call, which clears both routeCallback and
        // requestedDeviceId.
        if (!active || generation != sequence || routeCallback == null || requestedDeviceId == null) return;
        if (requestedDeviceId.equals(currentId())) {
            CallbackContext callback = routeCallback;
            routeCallback = null;
            requestedDeviceId = null;
            updateProximity();
            sendState(callback);
            return;
        }
        if (SystemClock.uptimeMillis() >= deadline) {
            CallbackContext callback = routeCallback;
            routeCallback = null;
            end("error", null);
            fail(callback, "AUDIO_ROUTE_TIMEOUT",
                "Система не подтвердила смену аудиоустройства");
            return;
        }
        handler.postDelayed(() -> awaitRoute(sequence, deadline), 50L);
    }

    /**
     * Only one subscriber is kept; the previous one gets a NO_RESULT, and the new one at once
     * receives a state event.
     */
    void subscribe(CallbackContext callback) {
        if (eventCallback != null) {
            eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        }
        eventCallback = callback;
        emit("state", null);
    }

    /**
     * Going to the background ends any call; resume only lets a new call begin and does not
     * restart the old one.
     */
    void pause() {
        foreground = false;
        end("background", null);
    }

    void resume() {
        foreground = true;
    }

    /**
     * Ends the call, closes the event subscription and fails a pending prepare with CALL_ENDED.
     */
    void reset() {
        end("reset", null);
        if (eventCallback != null) eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        eventCallback = null;
        if (prepareCallback != null) {
            fail(prepareCallback, "CALL_ENDED", "Страница разговора закрыта");
            prepareCallback = null;
        }
    }

    /**
     * Can be called when no call is active: the cleanup still runs, but audio settings are
     * restored only if a call was active. Each restore step has its own try, so one failure does
     * not skip the rest; restored records whether every step succeeded.
     */
    void end(String reason, CallbackContext callback) {
        boolean restored = true;
        boolean wasActive = active;
        active = false;
        // The generation bump stops pending awaitBegin, awaitRoute and pollLegacy runs and
        // silences this call's focus listener.
        ++generation;
        releaseProximity();
        if (keepScreenOnAdded) activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        keepScreenOnAdded = false;
        if (audio != null && wasActive) {
            try { stopOwnSco(); } catch (RuntimeException error) { restored = false; }
            try {
                // API 31 and later clear the communication device. The legacy path writes back the
                // SCO and speaker flags, unless a phone call now holds the ringtone or in-call
                // mode.
                if (api31 != null) api31.clear();
                else if (audio.getMode() != AudioManager.MODE_RINGTONE
                    && audio.getMode() != AudioManager.MODE_IN_CALL) {
                    audio.setBluetoothScoOn(oldSco);
                    audio.setSpeakerphoneOn(oldSpeaker);
                }
            } catch (RuntimeException error) { restored = false; }
            try { audio.setMode(oldMode); } catch (RuntimeException error) { restored = false; }
        }
        // Reset even without an active call, so the next call starts with no SCO marked as its
        // own.
        scoStarted = false;
        if (audio != null && focusRequest != null) {
            try { audio.abandonAudioFocusRequest(focusRequest); } catch (RuntimeException error) { restored = false; }
        }
        focusRequest = null;
        selectedId = null;
        // Pending begin and route callbacks fail with CALL_ENDED; code that wants a different
        // error takes its callback out before calling end.
        if (beginCallback != null) {
            fail(beginCallback, "CALL_ENDED", "Подготовка разговора отменена");
            beginCallback = null;
        }
        if (routeCallback != null) {
            fail(routeCallback, "CALL_ENDED", "Переключение аудиоустройства отменено");
            routeCallback = null;
        }
        requestedDeviceId = null;
        // Emitted only when a call was active, and after the fields were cleared, so the snapshot
        // already shows the call as inactive.
        if (wasActive) emit("ended", reason);
        if (callback != null) {
            if (restored) sendState(callback);
            else fail(callback, "AUDIO_RESTORE_FAILED", "Не удалось полностью восстановить звуковые настройки");
        }
    }

    /**
     * Ends any call, then sets destroyed so that available and refreshDevices refuse from now on,
     * and unregisters everything the constructor registered.
     */
    void destroy() {
        end("destroy", null);
        destroyed = true;
        if (audio != null) {
            audio.unregisterAudioDeviceCallback(deviceListener);
            if (api31 != null) api31.unregister();
        }
        if (scoReceiver != null) activity.unregisterReceiver(scoReceiver);
        if (prepareCallback != null) {
            fail(prepareCallback, "CALL_ENDED", "Разговор закрыт");
            prepareCallback = null;
        }
        if (eventCallback != null) eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        eventCallback = null;
    }

    /**
     * Common refresh step reached from listeners, polls and requests. It ends the call if a phone
     * call took over the mode; otherwise it recomputes the selected id, updates proximity and
     * emits events. announce is true for device add and remove and after permissions.
     */
    private void refreshDevices(boolean announce) {
        if (destroyed || audio == null) return;
        if (active && (audio.getMode() == AudioManager.MODE_IN_CALL
            || audio.getMode() == AudioManager.MODE_RINGTONE)) {
            end("interrupted", null);
            return;
        }
        String next = currentId();
        // For example, "12" followed by null counts as a change, while null followed by null does
        // not.
        boolean selectionChanged = selectedId == null
            ? next != null : !selectedId.equals(next);
        selectedId = next;
        updateProximity();
        if (announce) emit("devicesChanged", null);
        if (selectionChanged) emit("deviceChanged", null);
    }

    /**
     * Re-reads state every 300 ms until the call ends or a newer generation starts.
     */
    private void pollLegacy(final int sequence) {
        if (!active || sequence != generation) return;
        refreshDevices(false);
        handler.postDelayed(() -> pollLegacy(sequence), 300L);
    }

    /**
     * Starts from the available communication devices on API 31 and later, or from every output
     * device otherwise. It keeps only the types that deviceType knows, and drops Bluetooth devices
     * while Bluetooth permission is missing.
     */
    private List<AudioDeviceInfo> communicationDevices() {
        ArrayList<AudioDeviceInfo> result = new ArrayList<AudioDeviceInfo>();
        if (audio == null) return result;
        List<AudioDeviceInfo> sdkDevices = api31 == null ? null : api31.available();
        AudioDeviceInfo[] devices = sdkDevices == null
            ? audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            : sdkDevices.toArray(new AudioDeviceInfo[0]);
        for (AudioDeviceInfo device : devices) {
            String type = deviceType(device);
            if (type != null && (!"bluetooth".equals(type) || bluetoothGranted())) {
                result.add(device);
            }
        }
        return result;
    }

    /**
     * Returns null when no call is active. The legacy path infers the route: SCO when it is on and
     * connected, the speaker when it is on, null when a wired or USB device is present, otherwise
     * the earpiece if one exists and else the speaker. For example, with the speaker off, no SCO
     * and no wired device, the earpiece id is returned.
     */
    private String currentId() {
        if (!active) return null;
        if (api31 != null) {
            AudioDeviceInfo current = api31.current();
            return current == null ? null : Integer.toString(current.getId());
        }
        List<AudioDeviceInfo> devices = communicationDevices();
        int wanted;
        if (audio.isBluetoothScoOn() && scoConnected) {
            wanted = AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        } else if (audio.isSpeakerphoneOn()) {
            wanted = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        } else if (hasExternalWired(devices)) {
            return null;
        } else {
            boolean hasReceiver = false;
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) hasReceiver = true;
            }
            wanted = hasReceiver ? AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == wanted) return Integer.toString(device.getId());
        }
        return null;
    }

    /**
     * On API 31 and later every listed device is selectable. The legacy path allows the speaker
     * and SCO, and the earpiece only while no wired or USB output is present.
     */
    private boolean selectable(AudioDeviceInfo device) {
        if (api31 != null) return true;
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            return !hasExternalWired(communicationDevices());
        }
        return type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    private static boolean hasExternalWired(List<AudioDeviceInfo> devices) {
        for (AudioDeviceInfo device : devices) {
            String type = deviceType(device);
            if ("wired".equals(type) || "usb".equals(type)) return true;
        }
        return false;
    }

    /**
     * Maps device types to coarse names; any other type gives null, which makes
     * communicationDevices leave the device out.
     */
    private static String deviceType(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "bluetooth";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
            default:
                return null;
        }
    }

    /**
     * Builds the snapshot used by both replies and events; active reads false while begin is still
     * pending.
     */
    private JSONObject state() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("active", active && beginCallback == null);
        String selected = currentId();
        JSONArray devices = new JSONArray();
        for (AudioDeviceInfo device : communicationDevices()) {
            String id = Integer.toString(device.getId());
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("type", deviceType(device));
            item.put("label", device.getProductName().toString());
            item.put("selected", id.equals(selected));
            item.put("selectable", selectable(device));
            devices.put(item);
        }
        result.put("devices", devices);
        result.put("selectedId", selected == null ? JSONObject.NULL : selected);
        // Reports true only while the proximity wake lock is actually held.
        result.put("proximityEnabled", proximityLock != null && proximityLock.isHeld());
        return result;
    }

    /**
     * Any failure while building the state turns into CALL_NOT_AVAILABLE instead of a success
     * reply.
     */
    private void sendState(CallbackContext callback) {
        try { callback.success(state()); }
        catch (RuntimeException | JSONException error) {
            fail(callback, "CALL_NOT_AVAILABLE", "Не удалось получить состояние звука");
        }
    }

    /**
     * Adds type and an optional reason to a state snapshot and keeps the callback open for later
     * events; failures are dropped without telling the subscriber.
     */
    private void emit(String type, String reason) {
        if (eventCallback == null) return;
        try {
            JSONObject event = state();
            event.put("type", type);
            if (reason != null) event.put("reason", reason);
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            result.setKeepCallback(true);
            eventCallback.sendPluginResult(result);
        } catch (RuntimeException | JSONException ignored) {}
    }

    /**
     * The lock is wanted only while a call is active, a device is known, no route switch is
     * pending, and the current device is the built-in earpiece. It is taken only if the sensor
     * listener registers.
     */
    private void updateProximity() {
        String current = currentId();
        boolean wanted = active && current != null && routeCallback == null;
        if (wanted) {
            wanted = false;
            for (AudioDeviceInfo device : communicationDevices()) {
                if (current.equals(Integer.toString(device.getId())) && device.getType()
                    == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) wanted = true;
            }
        }
        if (!wanted || !proximitySupported) {
            releaseProximity();
            return;
        }
        if (proximityLock != null && proximityLock.isHeld()) return;
        try {
            proximityLock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TelroNor:CallProximity");
            // Not reference-counted, so the single release in releaseProximity frees it whatever
            // happened before.
            proximityLock.setReferenceCounted(false);
            sensorRegistered = sensors.registerListener(proximityListener, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL, handler);
            // If registration fails the lock is dropped before it is acquired, so touch blocking
            // can never be left without a sensor to lift it.
            if (!sensorRegistered) {
                proximityLock = null;
                return;
            }
            proximityLock.acquire();
        } catch (RuntimeException error) {
            releaseProximity();
        }
    }

    /**
     * Besides releasing the sensor and lock, this always lifts any touch block this class set.
     */
    private void releaseProximity() {
        if (sensorRegistered) sensors.unregisterListener(proximityListener);
        sensorRegistered = false;
        if (proximityLock != null) {
            try { if (proximityLock.isHeld()) proximityLock.release(); } catch (RuntimeException ignored) {}
        }
        proximityLock = null;
        setTouchBlocked(false);
    }

    /**
     * Adds FLAG_NOT_TOUCHABLE only when it is absent and remembers doing so; unblocking clears
     * only a flag this class added.
     */
    private void setTouchBlocked(boolean blocked) {
        if (blocked) {
            boolean alreadyBlocked = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
            if (!alreadyBlocked) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                touchBlocked = true;
            }
        } else if (touchBlocked) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            touchBlocked = false;
        }
    }

    /**
     * Registered as not exported, so only system broadcasts of the SCO state reach it.
     */
    private void registerScoReceiver() {
        scoReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as disconnected.
                scoConnected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                refreshDevices(false);
            }
        };
        ContextCompat.registerReceiver(activity, scoReceiver,
            new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Stops SCO only when select started it.
     */
    private void stopOwnSco() {
        if (!scoStarted) return;
        audio.stopBluetoothSco();
        scoStarted = false;
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 31 Bluetooth needs no runtime permission here, so it counts as granted.
     */
    private boolean bluetoothGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || granted(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Fails the callback with CALL_NOT_AVAILABLE when there is no AudioManager or after destroy.
     */
    private boolean available(CallbackContext callback) {
        if (audio != null && !destroyed) return true;
        fail(callback, "CALL_NOT_AVAILABLE", "Аудиофункции недоступны");
        return false;
    }

    /**
     * Forwards failures to TelroNorNative.fail with the code and message.
     */
    private static void fail(CallbackContext callback, String code, String message) {
        TelroNorNative.fail(callback, code, message);
    }

    /**
     * Thin wrappers over the API 31 communication-device calls; both listeners feed changes into
     * refreshDevices on the main executor.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private final class Api31 {
        private final AudioManager.OnCommunicationDeviceChangedListener routeListener =
            device -> refreshDevices(false);
        private final AudioManager.OnModeChangedListener modeListener =
            mode -> refreshDevices(false);
        void register() {
            audio.addOnCommunicationDeviceChangedListener(
                ContextCompat.getMainExecutor(activity), routeListener);
            audio.addOnModeChangedListener(ContextCompat.getMainExecutor(activity), modeListener);
        }
        void unregister() {
            audio.removeOnCommunicationDeviceChangedListener(routeListener);
            audio.removeOnModeChangedListener(modeListener);
        }
        List<AudioDeviceInfo> available() { return audio.getAvailableCommunicationDevices(); }
        AudioDeviceInfo current() { return audio.getCommunicationDevice(); }
        boolean select(AudioDeviceInfo device) { return audio.setCommunicationDevice(device); }
        void clear() { audio.clearCommunicationDevice(); }
    }
}

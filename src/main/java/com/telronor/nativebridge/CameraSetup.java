/*
 * Joins the device to a camera's Wi-Fi access point through a Cordova-facing flow, then relays one
 * HTTP request at a time to the camera over that network. open validates the options, starts a
 * lifecycle session, arms a timeout, may ask for runtime permissions (resumed by
 * permissionResult), and then calls connect, which registers a network request whose callbacks
 * record the network, refresh the SSID and mark the session connected once the link shows a route
 * to the camera host. At most one Attempt is held in active, and only finish clears it; finish
 * unregisters the callback, cancels any request, fails an unresolved open and emits events. owns
 * guards every callback, so late events from a finished or destroyed attempt are ignored.
 */
package com.telronor.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.SystemClock;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CameraSetup {
    /**
     * Request code handed to cordova.requestPermissions for the Wi-Fi permission prompt.
     */
    static final int PERMISSION_REQUEST = 2304;

    /**
     * Used twice: as the delay of the posted timeout and as the span of Attempt.deadline, which
     * caps the requestNetwork timeout at the time that remains.
     */
    private static final long OPEN_TIMEOUT_MS = 90_000;

    private final CordovaInterface cordova;
    private final CordovaPlugin plugin;
    private final Activity activity;
    private final ConnectivityManager connectivity;
    private final WifiManager wifi;
    private final LocationManager location;
    /**
     * Network callbacks, the open timeout and HTTP completions are all delivered through this
     * main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CameraSetupLifecycle lifecycle = new CameraSetupLifecycle();

    /**
     * The single event subscription; subscribe replaces it, and reset and destroy drop it.
     */
    private CallbackContext eventCallback;
    /**
     * The attempt in flight, or null; only finish sets it back to null.
     */
    private Attempt active;
    /**
     * Keeps at most one system permission prompt outstanding, whatever the number of opens that
     * wait on it.
     */
    private boolean permissionRequestPending;
    /**
     * Set only by destroy and never cleared, so supported and owns stay false afterwards.
     */
    private boolean destroyed;

    CameraSetup(CordovaInterface cordova, CordovaPlugin plugin) {
        this.cordova = cordova;
        this.plugin = plugin;
        activity = cordova.getActivity();
        Context application = activity.getApplicationContext();
        // Any of these services may be null; supported checks connectivity and wifi, and connect
        // checks location.
        connectivity = application.getSystemService(ConnectivityManager.class);
        wifi = application.getSystemService(WifiManager.class);
        location = application.getSystemService(LocationManager.class);
    }

    void capabilities(CallbackContext callback) {
        JSONObject value = new JSONObject();
        put(value, "apiVersion", 1);
        put(value, "supported", supported());
        put(value, "wifiEnabled", wifiEnabled());
        put(value, "permissionsGranted", permissionsGranted());
        put(value, "hosts", new JSONArray().put(CameraSetupLifecycle.HOST));
        callback.success(value);
    }

    void open(JSONObject options, CallbackContext callback) {
        // An unsupported device or a closing activity fails at once, before any session is started
        // or any event is emitted.
        if (!supported() || activity.isFinishing() || activity.isDestroyed()) {
            fail(callback, "CAMERA_CONNECTION_FAILED", "Настройка Wi-Fi недоступна на этом устройстве");
            return;
        }
        if (active != null) {
            fail(callback, "CAMERA_SETUP_BUSY", "Сначала закройте текущую настройку камеры");
            return;
        }
        String requestedSsid = null;
        String requestedHost = CameraSetupLifecycle.HOST;
        // Unknown keys reject the whole request before values are checked, so
        // {"ssid":"x","port":80} fails on "port".
        if (options != null) {
            Iterator<String> keys = options.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"ssid".equals(key) && !"host".equals(key)) {
                    fail(callback, "CAMERA_REQUEST_INVALID", "Неизвестные параметры подключения камеры");
                    return;
                }
            }
            if (options.has("ssid")) {
                Object value = options.opt("ssid");
                if (!(value instanceof String)) {
                    fail(callback, "CAMERA_REQUEST_INVALID", "Некорректное имя точки камеры");
                    return;
                }
                requestedSsid = (String) value;
                if (!CameraSetupLifecycle.validSsid(requestedSsid)) {
                    fail(callback, "CAMERA_REQUEST_INVALID", "Некорректное имя точки камеры");
                    return;
                }
            }
            // host is accepted only when it equals CameraSetupLifecycle.HOST, so requestedHost
            // ends up as that value on every path.
            if (options.has("host")) {
                Object host = options.opt("host");
                if (!(host instanceof String) || !CameraSetupLifecycle.HOST.equals(host)) {
                    fail(callback, "CAMERA_REQUEST_INVALID", "Этот адрес камеры не поддерживается");
                    return;
                }
                requestedHost = (String) host;
            }
        }
        // A null session from the lifecycle is reported as busy, just like an active attempt.
        CameraSetupLifecycle.Session session = lifecycle.begin(requestedSsid, requestedHost);
        if (session == null) {
            fail(callback, "CAMERA_SETUP_BUSY", "Сначала закройте текущую настройку камеры");
            return;
        }
        Attempt attempt = new Attempt(session, callback);
        active = attempt;
        // The timeout acts only while this attempt is still owned and connecting, so a run after
        // connect or after finish does nothing.
        attempt.timeout = () -> {
            if (owns(attempt) && "connecting".equals(session.state)) {
                finish(attempt, "error", false, "CAMERA_CONNECTION_FAILED",
                    "Время подключения к камере истекло");
            }
        };
        handler.postDelayed(attempt.timeout, OPEN_TIMEOUT_MS);
        // connecting is emitted before the Wi-Fi and permission checks, so each failure below is
        // seen by subscribers as connecting followed by closed.
        emit("state", session, "connecting", null);

        if (!wifiEnabled()) {
            finish(attempt, "error", false, "CAMERA_WIFI_DISABLED",
                "Включите Wi-Fi для подключения к камере");
            return;
        }
        if (!permissionsGranted()) {
            attempt.waitingPermission = true;
            // When a prompt is already outstanding, this attempt just waits; permissionResult
            // resumes whichever attempt is active then.
            if (permissionRequestPending) return;
            permissionRequestPending = true;
            // API 33 and later need NEARBY_WIFI_DEVICES; older levels need both location
            // permissions.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                };
            try {
                cordova.requestPermissions(plugin, PERMISSION_REQUEST, permissions);
            } catch (RuntimeException exception) {
                // Both flags are cleared before finish so that a later open can prompt again.
                permissionRequestPending = false;
                attempt.waitingPermission = false;
                finish(attempt, "error", false, "CAMERA_PERMISSION_DENIED",
                    "Не удалось запросить доступ к Wi-Fi");
            }
            return;
        }
        connect(attempt);
    }

    /**
     * The pending flag is cleared before the ownership check, so a result that arrives after its
     * attempt ended still unblocks future prompts. Grants are checked again here instead of being
     * read from the result.
     */
    void permissionResult() {
        if (!permissionRequestPending) return;
        permissionRequestPending = false;
        Attempt attempt = active;
        if (!owns(attempt) || !attempt.waitingPermission) return;
        attempt.waitingPermission = false;
        if (!permissionsGranted()) {
            finish(attempt, "error", false, "CAMERA_PERMISSION_DENIED",
                "Разрешите доступ для подключения к Wi-Fi камеры");
        } else {
            connect(attempt);
        }
    }

    private void connect(Attempt attempt) {
        if (!owns(attempt)) return;
        if (!wifiEnabled()) {
            finish(attempt, "error", false, "CAMERA_WIFI_DISABLED",
                "Включите Wi-Fi для подключения к камере");
            return;
        }
        // On API levels up to S_V2 the location service must be on; without it the attempt fails
        // now instead of waiting for the timeout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
            && (location == null || !location.isLocationEnabled())) {
            finish(attempt, "error", false, "CAMERA_CONNECTION_FAILED",
                "Включите геопозицию Android для подключения к Wi-Fi");
            return;
        }
        try {
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder();
            // Without a requested SSID any network whose name starts with SSID_PREFIX can match;
            // otherwise the name must match exactly.
            if (attempt.session.ssid == null) {
                specifier.setSsidPattern(new PatternMatcher(CameraSetupLifecycle.SSID_PREFIX,
                    PatternMatcher.PATTERN_PREFIX));
            } else {
                specifier.setSsid(attempt.session.ssid);
            }
            // Dropping the INTERNET capability lets an access point with no internet access
            // satisfy the request.
            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
            attempt.networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network candidate) {
                    available(attempt, candidate);
                }

                @Override
                public void onCapabilitiesChanged(Network candidate, NetworkCapabilities capabilities) {
                    // Only the network recorded by onAvailable may update the session.
                    if (!owns(attempt) || !candidate.equals(attempt.network)) return;
                    TransportInfo transport = capabilities.getTransportInfo();
                    if (transport instanceof WifiInfo) {
                        String ssid = ((WifiInfo) transport).getSSID();
                        // The platform reports the SSID wrapped in quotes
                        if (ssid != null && ssid.length() >= 2
                            && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }
                        // UNKNOWN_SSID or an invalid name leaves the stored ssid as it was, so a
                        // requested name is never replaced by an unreadable one.
                        if (CameraSetupLifecycle.validSsid(ssid)
                            && !WifiManager.UNKNOWN_SSID.equals(ssid)) {
                            attempt.session.ssid = ssid;
                        }
                    }
                }

                @Override
                public void onLinkPropertiesChanged(Network candidate, LinkProperties properties) {
                    if (!owns(attempt) || !candidate.equals(attempt.network)) return;
                    connected(attempt, properties);
                }

                // Per ConnectivityManager, this fires when no matching network appears within the
                // timeout passed to requestNetwork.
                @Override
                public void onUnavailable() {
                    if (owns(attempt)) {
                        finish(attempt, "error", false, "CAMERA_CONNECTION_FAILED",
                            "Не удалось подключиться к точке камеры");
                    }
                }

                @Override
                public void onLost(Network candidate) {
                    if (!owns(attempt) || !candidate.equals(attempt.network)) return;
                    // Losing the joined network sends a lost event and then closed, unlike an
                    // explicit close.
                    finish(attempt, "network-lost", true, "CAMERA_CONNECTION_FAILED",
                        "Соединение с точкой камеры потеряно");
                }
            };
            // Example: the attempt is built with deadline = now + 90000; if the permission prompt
            // took 30000 ms, the request gets 60000 ms. The value is at most OPEN_TIMEOUT_MS, so
            // the int cast cannot overflow.
            long timeout = attempt.deadline - SystemClock.elapsedRealtime();
            if (timeout <= 0) {
                finish(attempt, "error", false, "CAMERA_CONNECTION_FAILED",
                    "Время подключения к камере истекло");
                return;
            }
            // Set before requestNetwork so that finish unregisters even when the call throws;
            // finish ignores a failing unregister.
            attempt.registered = true;
            connectivity.requestNetwork(request, attempt.networkCallback, handler, (int) timeout);
        } catch (SecurityException exception) {
            finish(attempt, "error", false, "CAMERA_PERMISSION_DENIED",
                "Android не разрешил подключение к Wi-Fi камеры");
        } catch (RuntimeException exception) {
            finish(attempt, "error", false, "CAMERA_CONNECTION_FAILED",
                "Не удалось запросить подключение к камере");
        }
    }

    /**
     * The first available network is kept; the same network again changes nothing, while a
     * different one ends the attempt as network-lost.
     */
    private void available(Attempt attempt, Network network) {
        if (!owns(attempt)) return;
        if (attempt.network != null && !attempt.network.equals(network)) {
            finish(attempt, "network-lost", true, "CAMERA_CONNECTION_FAILED",
                "Выбранная сеть камеры изменилась");
            return;
        }
        attempt.network = network;
    }

    /**
     * Link property updates can repeat; the connecting check plus lifecycle.connected decide
     * whether this update completes the open.
     */
    private void connected(Attempt attempt, LinkProperties properties) {
        if (!owns(attempt) || !"connecting".equals(attempt.session.state)
            || !hasCameraRoute(properties) || !lifecycle.connected(attempt.session)) return;
        // The timeout is dropped only here and in finish; after this the attempt lives until
        // close, loss, reset or destroy.
        handler.removeCallbacks(attempt.timeout);
        CallbackContext callback = attempt.openCallback;
        // The callback is cleared before it resolves, so open succeeds at most once and finish
        // cannot also fail it.
        attempt.openCallback = null;
        emit("state", attempt.session, "connected", null);
        // The reply forces the state to connected instead of reading session.state.
        if (callback != null) callback.success(snapshot(attempt.session, "connected"));
    }

    // Requires an IPv4 link address and a route that reaches the camera host
    private static boolean hasCameraRoute(LinkProperties properties) {
        if (properties == null) return false;
        boolean linkAddressFound = false;
        // Loopback addresses do not count.
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address
                && !address.getAddress().isLoopbackAddress()) {
                linkAddressFound = true;
            }
        }
        if (!linkAddressFound) return false;
        try {
            // The fixed address is tested against each route with RouteInfo.matches, so a default
            // route also satisfies the check.
            InetAddress host = InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 88});
            for (RouteInfo route : properties.getRoutes()) {
                if (route.matches(host)) return true;
            }
        } catch (UnknownHostException exception) {
            return false;
        }
        return false;
    }

    /**
     * Requests need the active session with the same id, a connected state and a recorded network;
     * only one request may run at a time.
     */
    void request(String sessionId, JSONObject descriptor, CallbackContext callback) {
        Attempt attempt = active;
        if (!owns(attempt) || !attempt.session.id.equals(sessionId)
            || !"connected".equals(attempt.session.state) || attempt.network == null) {
            fail(callback, "CAMERA_SESSION_CLOSED", "Сеанс подключения к камере недействителен");
            return;
        }
        if (attempt.request != null) {
            fail(callback, "CAMERA_SETUP_BUSY", "Дождитесь завершения запроса к камере");
            return;
        }
        if (descriptor == null) {
            fail(callback, "CAMERA_REQUEST_INVALID", "Не заданы параметры запроса к камере");
            return;
        }
        // The POST flag is taken case-insensitively from the descriptor; finish uses it to report
        // an unknown apply state for a write.
        PendingRequest pending = new PendingRequest(attempt, callback,
            "POST".equalsIgnoreCase(descriptor.optString("method", "")));
        // Registered before the transport is built, so completeRequest can clear it even when the
        // constructor throws.
        attempt.request = pending;
        try {
            pending.transport = new CameraHttp(attempt.network, attempt.session.host, descriptor,
                (response, code, message) -> handler.post(() ->
                    completeRequest(pending, response, code, message)));
            pending.transport.start(cordova.getThreadPool());
        } catch (RuntimeException exception) {
            completeRequest(pending, null, "CAMERA_REQUEST_INVALID",
                "Не удалось подготовить запрос к камере");
        }
    }

    /**
     * completed makes this run once per request, so a later report for the same request is
     * dropped. owner.request is cleared only if it still points here. A null response without a
     * code becomes CAMERA_REQUEST_FAILED.
     */
    private void completeRequest(PendingRequest pending, JSONObject response,
        String code, String message) {
        if (pending.completed) return;
        pending.completed = true;
        if (pending.owner.request == pending) pending.owner.request = null;
        pending.transport = null;
        if (code != null || response == null) {
            fail(pending.callback, code == null ? "CAMERA_REQUEST_FAILED" : code,
                message == null ? "Не удалось выполнить запрос к камере" : message);
        } else {
            pending.callback.success(response);
        }
    }

    /**
     * Reports idle with null fields when the lifecycle has no current session.
     */
    void state(CallbackContext callback) {
        callback.success(snapshot(lifecycle.current(), null));
    }

    void subscribe(CallbackContext callback) {
        // The earlier subscriber gets a NO_RESULT without keep-callback, which ends its Cordova
        // channel.
        if (eventCallback != null) {
            eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        }
        eventCallback = callback;
        CameraSetupLifecycle.Session session = lifecycle.current();
        // The new subscriber receives the current state right away.
        emit("state", session, session == null ? "idle" : session.state, null);
    }

    void close(String sessionId, CallbackContext callback) {
        // Ids must be 1 to 128 characters long.
        if (sessionId == null || sessionId.isEmpty() || sessionId.length() > 128) {
            fail(callback, "CAMERA_REQUEST_INVALID", "Не задан сеанс подключения к камере");
            return;
        }
        Attempt attempt = active;
        // A matching id ends the attempt as cancelled while connecting and as local otherwise; an
        // unknown or stale id is still answered with closed.
        if (owns(attempt) && attempt.session.id.equals(sessionId)) {
            finish(attempt, "connecting".equals(attempt.session.state) ? "cancelled" : "local",
                false, "CAMERA_CONNECTION_FAILED", "Подключение к камере отменено");
        }
        JSONObject value = new JSONObject();
        put(value, "sessionId", sessionId);
        put(value, "state", "closed");
        put(value, "ssid", null);
        put(value, "host", null);
        callback.success(value);
    }

    private void finish(Attempt attempt, String reason, boolean emitLost,
        String failureCode, String failureMessage) {
        // lifecycle.end must accept the session; a second finish for the same attempt stops here
        // because active no longer points to it.
        if (!owns(attempt) || !lifecycle.end(attempt.session)) return;
        // active is cleared first, so callbacks raised by the cleanup below fail owns and do
        // nothing.
        active = null;
        if (attempt.timeout != null) handler.removeCallbacks(attempt.timeout);
        if (attempt.request != null && attempt.request.transport != null) {
            try {
                attempt.request.transport.cancel();
            } catch (RuntimeException exception) {
                // If cancel throws, the request is failed here; a POST reports
                // CAMERA_APPLY_UNKNOWN because the camera may already have applied it.
                completeRequest(attempt.request, null, attempt.request.post
                    ? "CAMERA_APPLY_UNKNOWN" : "CAMERA_SESSION_CLOSED",
                    attempt.request.post
                    ? "Неизвестно, применились ли настройки камеры"
                    : "Сеанс подключения к камере закрыт");
            }
        }
        if (attempt.registered && attempt.networkCallback != null) {
            attempt.registered = false;
            try {
                connectivity.unregisterNetworkCallback(attempt.networkCallback);
            } catch (RuntimeException ignored) { }
        }
        attempt.network = null;
        CallbackContext callback = attempt.openCallback;
        attempt.openCallback = null;
        attempt.waitingPermission = false;
        // The open callback is failed only if connected has not already resolved it.
        if (callback != null) fail(callback, failureCode, failureMessage);
        // lost, when sent, always comes before closed.
        if (emitLost) emit("lost", attempt.session, "lost", reason);
        emit("closed", attempt.session, "closed", reason);
    }

    /**
     * Ends any attempt and drops the subscription, but leaves the object usable for a new open.
     */
    void reset() {
        Attempt attempt = active;
        if (owns(attempt)) {
            finish(attempt, "reset", false, "CAMERA_CONNECTION_FAILED",
                "Страница настройки камеры закрыта");
        }
        if (eventCallback != null) {
            eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        }
        eventCallback = null;
    }

    void destroy() {
        Attempt attempt = active;
        if (owns(attempt)) {
            // finish runs before destroyed is set, because owns returns false once destroyed is
            // true.
            finish(attempt, "destroy", false, "CAMERA_CONNECTION_FAILED",
                "Настройка камеры закрыта");
        }
        destroyed = true;
        if (eventCallback != null) {
            eventCallback.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
        }
        eventCallback = null;
    }

    private boolean owns(Attempt attempt) {
        // Requires that the object is not destroyed, that the attempt is still active and that the
        // lifecycle still owns its session.
        return !destroyed && attempt != null && active == attempt && lifecycle.owns(attempt.session);
    }

    private boolean supported() {
        // The hardware Wi-Fi feature is checked on every call, together with the services and the
        // destroyed flag.
        return !destroyed && connectivity != null && wifi != null
            && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    private boolean wifiEnabled() {
        // A runtime failure while reading the Wi-Fi state counts as disabled.
        try {
            return wifi != null && wifi.isWifiEnabled();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private boolean permissionsGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return granted(Manifest.permission.NEARBY_WIFI_DEVICES);
        return granted(Manifest.permission.ACCESS_FINE_LOCATION)
            && granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean granted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * forcedState overrides the session state; with a null session every field is null and the
     * state is idle.
     */
    private JSONObject snapshot(CameraSetupLifecycle.Session session, String forcedState) {
        JSONObject value = new JSONObject();
        put(value, "sessionId", session == null ? null : session.id);
        put(value, "state", forcedState == null
            ? (session == null ? "idle" : session.state) : forcedState);
        put(value, "ssid", session == null ? null : session.ssid);
        put(value, "host", session == null ? null : session.host);
        return value;
    }

    private void emit(String type, CameraSetupLifecycle.Session session, String state,
        String reason) {
        if (eventCallback == null) return;
        JSONObject value = new JSONObject();
        put(value, "type", type);
        put(value, "sessionId", session == null ? null : session.id);
        put(value, "state", state);
        if (reason != null) put(value, "reason", reason);
        PluginResult result = new PluginResult(PluginResult.Status.OK, value);
        // Keep-callback leaves the subscription open for later events.
        result.setKeepCallback(true);
        eventCallback.sendPluginResult(result);
    }

    private static void put(JSONObject value, String key, Object item) {
        try {
            // Nulls become JSONObject.NULL so the key is still present; a plain null would remove
            // it.
            value.put(key, item == null ? JSONObject.NULL : item);
        } catch (JSONException ignored) { }
    }

    private static void fail(CallbackContext callback, String code, String message) {
        TelroNorNative.fail(callback, code, message);
    }

    /**
     * Holds the per-open state; the deadline is fixed when the object is constructed.
     */
    private static final class Attempt {
        final CameraSetupLifecycle.Session session;
        final long deadline = SystemClock.elapsedRealtime() + OPEN_TIMEOUT_MS;
        CallbackContext openCallback;
        ConnectivityManager.NetworkCallback networkCallback;
        Network network;
        Runnable timeout;
        PendingRequest request;
        boolean waitingPermission;
        boolean registered;

        Attempt(CameraSetupLifecycle.Session session, CallbackContext callback) {
            this.session = session;
            openCallback = callback;
        }
    }

    /**
     * Holds one camera HTTP call; post decides the failure code if cancelling fails.
     */
    private static final class PendingRequest {
        final Attempt owner;
        final CallbackContext callback;
        final boolean post;
        CameraHttp transport;
        boolean completed;

        PendingRequest(Attempt owner, CallbackContext callback, boolean post) {
            this.owner = owner;
            this.callback = callback;
            this.post = post;
        }
    }
}

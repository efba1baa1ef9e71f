package com.telronor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Cordova host booted under Robolectric, called as cordova.js calls it: PluginManager.exec,
 * then the bridge's message queue read back and sorted by callback id.
 */
public final class Host {
    /** One message for a callback: success or error, kept open or not, and its decoded payload. */
    public record Message(boolean ok, boolean keep, Object payload) {
        public JSONObject json() {
            return (JSONObject) payload;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private final Map<String, List<Message>> received = new HashMap<>();
    private int nextId;

    public Host() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public Host(Intent intent) {
        // Firebase keeps its apps in statics that outlive each test's application: start afresh.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, webView, "nativeToJsMessageQueue");
        // What cordova.js does first; without a bridge mode Cordova drops every result.
        queue.setBridgeMode(0);
    }

    /** Calls an action with JSON arguments and returns its callback id once the main looper is idle. */
    public String exec(String service, String action, Object... args) {
        String id = service + ++nextId;
        webView.getPluginManager().exec(service, action, id, new JSONArray(List.of(args)).toString());
        pump();
        return id;
    }

    /** The first message of a call made now, waiting for work that another thread finishes. */
    public Message call(String service, String action, Object... args) {
        return await(exec(service, action, args));
    }

    public Message await(String id) {
        for (int tries = 0; messages(id).isEmpty() && tries < 1000; tries++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
            pump();
        }
        if (messages(id).isEmpty()) throw new AssertionError("No answer for " + id);
        return messages(id).get(0);
    }

    public List<Message> messages(String id) {
        return received.computeIfAbsent(id, key -> new ArrayList<>());
    }

    /** Answers the last permission request through the host's permission result, one grant each. */
    public void answerPermissions(boolean... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[granted.length];
        for (int index = 0; index < granted.length; index++) {
            String permission = request.requestedPermissions[index];
            if (granted[index]) {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permission);
                results[index] = PackageManager.PERMISSION_DENIED;
            }
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        pump();
    }

    /** Lets the main looper's clock run on, for delayed work such as timeouts. */
    public void idleFor(java.time.Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (String packed; (packed = queue.popAndEncode(false)) != null; ) decode(packed);
    }

    /** Messages come as "<length> <status> <callback id> <payload>", a trailing '*' when more wait. */
    private void decode(String packed) {
        int at = 0;
        while (at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            String[] parts = message.split(" ", 3);
            received.computeIfAbsent(parts[1], key -> new ArrayList<>()).add(new Message(
                    parts[0].charAt(0) == 'S', parts[0].charAt(1) == '1', payload(parts.length > 2 ? parts[2] : "")));
        }
    }

    private static Object payload(String encoded) {
        if (encoded.isEmpty() || encoded.equals("N")) return null;
        switch (encoded.charAt(0)) {
            case 's': return encoded.substring(1);
            case 't': return true;
            case 'f': return false;
            case 'n': return Double.parseDouble(encoded.substring(1));
            default:
                try {
                    return new JSONTokener(encoded).nextValue();
                } catch (org.json.JSONException error) {
                    throw new AssertionError(encoded, error);
                }
        }
    }

    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }
}

/*
 * Robolectric tests of push through the TelroNorNative bridge: permission, registration, a message
 * sent with ShadowPushServer, a tap on its notification and unregistering. Host.exec returns an id
 * whose answers are read later with await or messages, while Host.call returns one answer at once.
 * Each test gets its own Host, since JUnit builds a new instance for each test method.
 */
package com.telronor.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.telronor.Host;
import com.telronor.MainActivity;
import com.telronor.R;
import com.telronor.stubs.ShadowPushServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Host host = new Host();
    private final NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);

    /**
     * Requests permission, grants it through the Host and waits for the answer before registering,
     * so a refused permission fails the test here rather than later in registerPush.
     */
    private JSONObject register() {
        String permission = host.exec("TelroNorNative", "requestPushPermission");
        host.answerPermissions(true);
        assertTrue(host.await(permission).json().optBoolean("granted"));
        return host.call("TelroNorNative", "registerPush").json();
    }

    /**
     * Collects the type field of each event in arrival order; an event without one makes getString
     * throw and fails the test.
     */
    private static List<String> types(List<Host.Message> events) throws Exception {
        List<String> types = new ArrayList<>();
        for (Host.Message event : events) types.add(event.json().getString("type"));
        return types;
    }

    @Test
    public void registrationMessageAndTapReachThePage() throws Exception {
        JSONObject capabilities = host.call("TelroNorNative", "getPushCapabilities").json();
        assertTrue(capabilities.getBoolean("supported"));
        // Both listeners are opened before register(), so the registration event can be looked for
        // among the push events.
        String events = host.exec("TelroNorNative", "onPushEvent");
        String links = host.exec("TelroNorNative", "onLaunchUrl");
        JSONObject registration = register();
        assertEquals("fid", registration.getString("type"));
        // Compared as strings, so getPushRegistration must give the same fields in the same order
        // as registerPush did.
        assertEquals(registration.toString(), host.call("TelroNorNative", "getPushRegistration").json().toString());

        ShadowPushServer.send(Map.of("title", "Движение", "body", "Камера у двери",
                "device_id", "cam-1", "timestamp", "1700000000"));
        host.pump();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("event", shown.getChannelId());
        assertEquals(R.drawable.telronor_push_icon, shown.getSmallIcon().getResId());
        assertEquals("Движение", shown.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent plays the tap; Robolectric records the activity start instead
        // of running it, so the intent is read back and delivered by hand.
        shown.contentIntent.send();
        Intent tap = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The same intent is delivered twice, and the check below needs exactly one launch URL, so
        // a repeated tap intent must not be reported again.
        host.controller.newIntent(tap);
        host.controller.newIntent(tap);
        host.pump();
        assertEquals(1, host.messages(links).size());
        // The query comes from the payload's device_id cam-1 and timestamp 1700000000.
        assertEquals("https://portal.example/my?device_id=cam-1&timestamp=1700000000",
                host.messages(links).get(0).json().getString("url"));

        // The state comes first; each registration (getPushRegistration registers again) is told.
        List<Host.Message> received = host.messages(events);
        List<String> types = types(received);
        assertEquals("state", types.get(0));
        // indexOf finds the first registration event; if there were none it would give -1 and get
        // would throw.
        int registered = types.indexOf("registration");
        assertEquals(registration.toString(), received.get(registered).json().getJSONObject("registration").toString());
        assertEquals(List.of("message", "tap"), types.subList(types.size() - 2, types.size()));
        assertTrue(registered < types.size() - 2);
        JSONObject message = received.get(types.size() - 2).json().getJSONObject("message");
        assertEquals("Камера у двери", message.getString("body"));
        assertEquals("cam-1", message.getJSONObject("data").getString("device_id"));
        assertTrue(received.get(types.size() - 1).json().getBoolean("navigationHandled"));

        JSONObject off = host.call("TelroNorNative", "unregisterPush").json();
        assertFalse(off.getBoolean("enabled"));
        assertTrue(off.isNull("registration"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void invalidPayloadsAreNeitherQueuedNorShown() throws Exception {
        register();
        String events = host.exec("TelroNorNative", "onPushEvent");
        // The first payload has a device_id with a space and no timestamp, the second a timestamp
        // but no device_id; neither may reach the page or the notification tray.
        ShadowPushServer.send(Map.of("title", "a", "device_id", "cam 1"));
        ShadowPushServer.send(Map.of("title", "a", "timestamp", "1700000000"));
        host.pump();
        assertEquals(List.of("state"), types(host.messages(events)));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushErrors() throws Exception {
        assertEquals("PUSH_NOT_ENABLED", host.call("TelroNorNative", "getPushRegistration").json().getString("code"));
        String permission = host.exec("TelroNorNative", "requestPushPermission");
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.answerPermissions(false);
        assertFalse(host.await(permission).json().getBoolean("granted"));
        assertEquals("PUSH_PERMISSION_DENIED", host.call("TelroNorNative", "registerPush").json().getString("code"));
    }
}

/*
 * Checks how app links reach the page. A link in the starting intent is read with getLaunchUrl,
 * while later links go to an onLaunchUrl subscriber as messages that keep the callback open. A
 * link that arrives with no subscriber is given to the first subscriber only, and a link with
 * another host, scheme, path or action is ignored. Also checks that openAppSettings opens this
 * package's details screen.
 */
package com.telronor.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.telronor.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchLinkTest {
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void appLinkReachesThePageOnColdStartAndLater() throws Exception {
        // The view intent is the one the activity starts with, as on a cold start.
        Host host = new Host(view("https://deeplink.example/my?device=7"));
        assertEquals("https://deeplink.example/my?device=7",
                host.call("TelroNorNative", "getLaunchUrl").json().getString("url"));

        String events = host.exec("TelroNorNative", "onLaunchUrl");
        assertTrue(host.messages(events).isEmpty());
        // A slash after my still counts as a launch link, while mine further down does not.
        host.controller.newIntent(view("https://deeplink.example/my/?device=8"));
        host.pump();
        assertEquals(1, host.messages(events).size());
        assertEquals("https://deeplink.example/my/?device=8", host.messages(events).get(0).json().getString("url"));
        // keep is set, so the same callback stays open for later links.
        assertTrue(host.messages(events).get(0).keep());

        // Other hosts, schemes, paths and actions are no launch links.
        for (Intent other : new Intent[] {view("https://other.example/my"), view("ftp://deeplink.example/my"),
                view("https://deeplink.example/mine"), new Intent(Intent.ACTION_MAIN, Uri.parse("https://deeplink.example/my"))}) {
            // The four intents are all delivered before a single pump.
            host.controller.newIntent(other);
        }
        host.pump();
        // Still only the one link from before.
        assertEquals(1, host.messages(events).size());
        // A new subscriber does not get the delivered link again.
        String again = host.exec("TelroNorNative", "onLaunchUrl");
        assertTrue(host.messages(again).isEmpty());
    }

    @Test
    public void linkArrivingWithoutSubscriberIsReplayedOnce() throws Exception {
        Host host = new Host();
        // The link arrives before anyone subscribes.
        host.controller.newIntent(view("https://deeplink.example/my"));
        String first = host.exec("TelroNorNative", "onLaunchUrl");
        // The first subscription gets the waiting link at once.
        assertEquals("https://deeplink.example/my", host.messages(first).get(0).json().getString("url"));
        String second = host.exec("TelroNorNative", "onLaunchUrl");
        assertTrue(host.messages(second).isEmpty());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        Host host = new Host();
        assertTrue(host.call("TelroNorNative", "openAppSettings").ok());
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // A package: URI naming this app's own package.
        assertEquals(Uri.parse("package:com.telronor"), started.getData());
    }
}

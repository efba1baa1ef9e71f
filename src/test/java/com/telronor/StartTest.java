/*
 * Boots one host under Robolectric and makes one call to each of three actions across the two
 * services, printing each payload before checking it. Each call goes through Host.call, so it
 * waits for the answer and fails if none comes within about ten seconds (1000 tries of 10 ms).
 */
package com.telronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the Cordova host boots with both plugins from config.xml, and each answers a call. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void hostStartsWithBothPlugins() throws Exception {
        Host host = new Host();
        // The page MainActivity loads through launchUrl when it starts.
        assertEquals("https://localhost/index.html", host.webView.getUrl());
        Host.Message launch = host.call("TelroNorNative", "getLaunchUrl");
        Host.Message call = host.call("TelroNorNative", "getCallCapabilities");
        Host.Message session = host.call("TelroNorSession", "migrate");
        System.out.println("TelroNorNative getLaunchUrl: " + launch.payload());
        System.out.println("TelroNorNative getCallCapabilities: " + call.payload());
        System.out.println("TelroNorSession migrate: " + session.payload());
        // A plain ACTION_MAIN intent carries no link, so url must come back as JSON null rather
        // than a string.
        assertTrue(launch.ok() && launch.json().isNull("url"));
        assertTrue(call.ok() && call.json().getBoolean("supported"));
        // With nothing stored before, migrate must still succeed, reporting migrated as false.
        assertTrue(session.ok() && !session.json().getBoolean("migrated"));
    }
}

package com.telronor.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.telronor.Host;
import com.telronor.stubs.ShadowScriptedWebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionMigrationTest {
    private final Host host = new Host();
    private final Map<String, String> legacy = ShadowScriptedWebView.localStorage("file://");
    private final Map<String, String> current = ShadowScriptedWebView.localStorage("https://localhost");

    private Host.Message migrate() {
        return host.call("TelroNorSession", "migrate");
    }

    private void legacySession() {
        legacy.putAll(Map.of("wgtoken", "token-1", "wgsession", "session-1", "login", "anna"));
    }

    @Test
    public void legacySessionMovesToTheCurrentOrigin() throws Exception {
        legacySession();
        Host.Message answer = migrate();
        assertTrue(answer.ok());
        assertTrue(answer.json().getBoolean("migrated"));
        assertEquals(Map.of("wgtoken", "token-1", "wgsession", "session-1", "login", "anna"), current);
    }

    @Test
    public void incompleteLegacySessionIsNotMovedAndNotReadAgain() throws Exception {
        // wgsession is missing, so nothing moves; a second call, even after the legacy session is
        // completed, still copies nothing.
        legacy.putAll(Map.of("wgtoken", "token-1", "login", "anna"));
        assertFalse(migrate().json().getBoolean("migrated"));
        assertTrue(current.isEmpty());
        legacySession();
        assertFalse(migrate().json().getBoolean("migrated"));
        assertTrue(current.isEmpty());
    }

    @Test
    public void currentSessionIsNotOverwritten() throws Exception {
        legacySession();
        // One key already in the current origin is enough to stop the migration, and that key
        // keeps its value.
        current.put("wgsession", "mine");
        assertFalse(migrate().json().getBoolean("migrated"));
        assertEquals(Map.of("wgsession", "mine"), current);
    }

    @Test
    public void migrationErrors() {
        legacySession();
        // Both calls go straight to the plugin manager without waiting, so the second arrives
        // while the first is still running.
        host.webView.getPluginManager().exec("TelroNorSession", "migrate", "first", "[]");
        host.webView.getPluginManager().exec("TelroNorSession", "migrate", "second", "[]");
        host.pump();
        assertEquals("MIGRATION_IN_PROGRESS", host.messages("second").get(0).payload());
        assertTrue(host.await("first").ok());

        ((WebView) host.webView.getView()).loadUrl("https://other.example/");
        assertEquals("MIGRATION_ORIGIN_INVALID", migrate().payload());
    }
}

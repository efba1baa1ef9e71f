/*
 * Tracks at most one session at a time: begin creates it, connected moves it from "connecting" to
 * "connected", and end marks it "closed" and frees the slot. Callers must keep the Session
 * returned by begin, since ownership is checked by object identity.
 */
package com.telronor.nativebridge;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class CameraSetupLifecycle {
    static final String SSID_PREFIX = "TelroNor.com_";
    static final String HOST = "192.168.1.88";

    private Session current;

    Session begin(String ssid, String host) {
        // Returns null rather than replacing an active session, so end must run first.
        if (current != null) return null;
        current = new Session(ssid, host);
        return current;
    }

    Session current() { return current; }
    boolean owns(Session session) { return session != null && current == session; }

    boolean connected(Session session) {
        // Only a session still "connecting" advances, so a repeat call or one after end returns
        // false.
        if (!owns(session) || !"connecting".equals(session.state)) return false;
        session.state = "connected";
        return true;
    }

    boolean end(Session session) {
        if (!owns(session)) return false;
        session.state = "closed";
        // Clearing current lets begin succeed again and makes the closed session fail owns.
        current = null;
        return true;
    }

    // Accepts at most 32 UTF-8 bytes with no control characters or unpaired surrogates.
    static boolean validSsid(String ssid) {
        if (ssid == null || ssid.isEmpty()
                || ssid.getBytes(StandardCharsets.UTF_8).length > 32) return false;
        for (int index = 0; index < ssid.length(); index++) {
            char character = ssid.charAt(index);
            if (Character.isISOControl(character)) return false;
            if (Character.isHighSurrogate(character)) {
                // Steps over the low surrogate so a valid pair is checked as one character.
                index++;
                if (index >= ssid.length()
                        || !Character.isLowSurrogate(ssid.charAt(index))) return false;
            } else if (Character.isLowSurrogate(character)) return false;
        }
        return true;
    }

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String host;
        String ssid;
        String state = "connecting";
        private Session(String ssid, String host) {
            this.ssid = ssid;
            this.host = host;
        }
    }
}

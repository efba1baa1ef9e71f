/*
 * Checks the call-audio actions of TelroNorNative against Robolectric's AudioManager shadow: the
 * permission prompt, starting a call in communication mode, moving audio between devices, and the
 * three ways a call ends (locally, by leaving the foreground, or when another call takes the audio
 * mode). Each test gets its own Host, and the Before step gives the phone an earpiece and a
 * speaker with the earpiece current. Call events are caught by subscribing with onCallEvent before
 * the call starts, then read back from Host.messages by their type and reason.
 */
package com.telronor.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.telronor.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    /**
     * JUnit makes a new instance for each test method, so every test boots a fresh host and audio
     * state.
     */
    private final Host host = new Host();
    private final AudioManager audio = host.activity.getSystemService(AudioManager.class);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);

    /** The builder gives every device id 0; a phone's devices have ids of their own. */
    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The id sits behind the device's port and its handle; the builder leaves it at 0.
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Before
    public void phoneWithEarpieceAndSpeaker() {
        // Only these two devices are available, and the earpiece being current lets the test check
        // that beginCall reports it as selected.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker));
        audio.setCommunicationDevice(earpiece);
    }

    /**
     * Keeps each event's type in arrival order, so a whole sequence can be compared at once.
     */
    private static List<String> types(List<Host.Message> events) throws Exception {
        List<String> types = new ArrayList<>();
        for (Host.Message event : events) types.add(event.json().getString("type"));
        return types;
    }

    /**
     * Looks a device up by its type name in a state's devices array; if no device has that type,
     * the test fails with the type as the message.
     */
    private static String idOf(JSONObject state, String type) throws Exception {
        JSONArray devices = state.getJSONArray("devices");
        for (int index = 0; index < devices.length(); index++) {
            if (type.equals(devices.getJSONObject(index).getString("type"))) return devices.getJSONObject(index).getString("id");
        }
        throw new AssertionError(type);
    }

    @Test
    public void callTakesAudioRoutesAndRestoresIt() throws Exception {
        // On this setup the capabilities must report preciseDeviceRouting as true.
        assertTrue(host.call("TelroNorNative", "getCallCapabilities").json().getBoolean("preciseDeviceRouting"));
        String prepare = host.exec("TelroNorNative", "prepareCall", new JSONObject().put("bluetooth", true));
        // Asking for bluetooth puts BLUETOOTH_CONNECT after RECORD_AUDIO, so the answer below
        // grants the microphone and denies bluetooth; exec is used because the result is read only
        // after that answer.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT),
                List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.answerPermissions(true, false);
        JSONObject prepared = host.await(prepare).json();
        assertTrue(prepared.getJSONObject("microphone").getBoolean("granted"));
        assertTrue(prepared.getJSONObject("bluetooth").getBoolean("requested"));
        assertFalse(prepared.getJSONObject("bluetooth").getBoolean("granted"));

        // Subscribed before the call starts, so every event from beginCall onward is kept under
        // this id.
        String events = host.exec("TelroNorNative", "onCallEvent");
        JSONObject state = host.call("TelroNorNative", "beginCall").json();
        assertTrue(state.getBoolean("active"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(idOf(state, "earpiece"), state.getString("selectedId"));

        String speakerId = idOf(state, "speaker");
        String select = host.exec("TelroNorNative", "setCallAudioDevice", speakerId);
        // Lets 100 ms of main-looper time pass before awaiting, so delayed work queued by the
        // switch can run.
        host.idleFor(Duration.ofMillis(100));
        assertEquals(speakerId, host.await(select).json().getString("selectedId"));
        assertEquals(speaker, audio.getCommunicationDevice());
        assertEquals(speakerId, host.call("TelroNorNative", "getCallAudioDevices").json().getString("selectedId"));

        // Plugging in a wired headset changes the device list, which must show up as a
        // devicesChanged event before the call ends.
        shadowOf(audio).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 3), true);
        host.pump();
        JSONObject ended = host.call("TelroNorNative", "endCall").json();
        assertFalse(ended.getBoolean("active"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // endCall must abandon the very focus request that the call took.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest,
                shadowOf(audio).getLastAbandonedAudioFocusRequest());
        List<Host.Message> received = host.messages(events);
        // The full event order is checked: one state, two deviceChanged, the devicesChanged from
        // the headset, then ended with reason local, since endCall was called here.
        assertEquals(List.of("state", "deviceChanged", "deviceChanged", "devicesChanged", "ended"), types(received));
        assertEquals("local", received.get(received.size() - 1).json().getString("reason"));
    }

    @Test
    public void leavingTheForegroundEndsTheCall() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String events = host.exec("TelroNorNative", "onCallEvent");
        assertTrue(host.call("TelroNorNative", "beginCall").json().getBoolean("active"));
        // Pausing the activity is the move out of the foreground; the pump then delivers the ended
        // event.
        host.controller.pause();
        host.pump();
        JSONObject last = host.messages(events).get(host.messages(events).size() - 1).json();
        assertEquals("ended", last.getString("type"));
        assertEquals("background", last.getString("reason"));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // While the activity stays paused, a new call is refused with CALL_BACKGROUND.
        assertEquals("CALL_BACKGROUND", host.call("TelroNorNative", "beginCall").json().getString("code"));
    }

    @Test
    public void callErrors() throws Exception {
        // No RECORD_AUDIO grant yet, so beginCall fails; with no active call, setCallAudioDevice
        // fails on that before the id is looked at.
        assertEquals("MICROPHONE_PERMISSION_DENIED", host.call("TelroNorNative", "beginCall").json().getString("code"));
        assertEquals("CALL_NOT_ACTIVE", host.call("TelroNorNative", "setCallAudioDevice", "1").json().getString("code"));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.call("TelroNorNative", "beginCall");
        // With a call active, an id that matches no available device gives
        // AUDIO_ROUTE_UNAVAILABLE.
        assertEquals("AUDIO_ROUTE_UNAVAILABLE",
                host.call("TelroNorNative", "setCallAudioDevice", "unknown").json().getString("code"));
        // A phone call taking the mode ends ours as interrupted.
        String events = host.exec("TelroNorNative", "onCallEvent");
        // The mode is changed from outside, and a further plugin call is made before the last
        // event is read.
        audio.setMode(AudioManager.MODE_IN_CALL);
        host.call("TelroNorNative", "getCallAudioDevices");
        JSONObject last = host.messages(events).get(host.messages(events).size() - 1).json();
        assertEquals("interrupted", last.getString("reason"));
    }
}

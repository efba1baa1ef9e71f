/*
 * Exercises camera setup through TelroNorNative: opening a session on the camera's Wi-Fi network,
 * sending requests over it, closing it, and the error codes for bad input, a busy session, closed
 * sessions, denied permission and disabled Wi-Fi. Before each test a CameraServer stub is started
 * and its address put in the system property that ShadowCameraNetwork reads; after each test the
 * property is cleared and the server closed. The descriptor cases in requestRules are the kinds
 * CameraHttp's constructor throws on.
 */
package com.telronor.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.telronor.Host;
import com.telronor.stubs.CameraServer;
import com.telronor.stubs.ShadowCameraNetwork;
import com.telronor.stubs.ShadowCameraWifi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSetupTest {
    private final Host host = new Host();
    private CameraServer camera;

    @Before
    public void phoneWithWifiAndCamera() throws Exception {
        // Every test here runs on a phone that declares the Wi-Fi feature.
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        camera = new CameraServer();
        // Set before any session opens and cleared after each test, so one test's address never
        // reaches the next.
        System.setProperty(ShadowCameraNetwork.SETTING, camera.address());
    }

    @After
    public void stopCamera() {
        System.clearProperty(ShadowCameraNetwork.SETTING);
        camera.close();
    }

    private String code(Host.Message answer) throws Exception {
        return answer.json().getString("code");
    }

    /**
     * Granting NEARBY_WIFI_DEVICES first lets openCameraSetup answer without a prompt; the empty
     * options name neither SSID nor host.
     */
    private JSONObject connect() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        return host.call("TelroNorNative", "openCameraSetup", new JSONObject()).json();
    }

    @Test
    public void requestReachesTheCameraOverItsNetwork() throws Exception {
        // Subscribed first, so the full state sequence checked below, starting with idle, is
        // caught.
        String events = host.exec("TelroNorNative", "onCameraSetupEvent");
        String open = host.exec("TelroNorNative", "openCameraSetup",
                new JSONObject().put("ssid", ShadowCameraWifi.SSID).put("host", "192.168.1.88"));
        // Only NEARBY_WIFI_DEVICES is requested; the session answer comes after the grant, so the
        // open is awaited rather than called.
        assertEquals(List.of(Manifest.permission.NEARBY_WIFI_DEVICES),
                List.of(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.answerPermissions(true);
        JSONObject session = host.await(open).json();
        assertEquals("connected", session.getString("state"));
        assertEquals(ShadowCameraWifi.SSID, session.getString("ssid"));
        assertEquals("192.168.1.88", session.getString("host"));
        String id = session.getString("sessionId");

        // The method is matched in any letter case, so a lower-case post is sent as a POST with
        // its JSON body.
        JSONObject saved = host.call("TelroNorNative", "cameraSetupRequest", id, new JSONObject()
                .put("method", "post").put("path", "/settings").put("body", new JSONObject().put("name", "Дача"))).json();
        assertEquals(200, saved.getInt("status"));
        JSONObject read = host.call("TelroNorNative", "cameraSetupRequest", id,
                new JSONObject().put("method", "GET").put("path", "/settings")).json();
        // The response body comes back as a string; it is parsed here to read the saved name.
        assertEquals("Дача", new JSONObject(read.getString("body")).getString("name"));
        // With no method given the request is a GET, and a 404 comes back as a status, not as an
        // error code.
        assertEquals(404, host.call("TelroNorNative", "cameraSetupRequest", id,
                new JSONObject().put("path", "/other")).json().getInt("status"));

        JSONObject closed = host.call("TelroNorNative", "closeCameraSetup", id).json();
        assertEquals("closed", closed.getString("state"));
        List<String> states = new ArrayList<>();
        for (Host.Message event : host.messages(events)) states.add(event.json().getString("state"));
        assertEquals(List.of("idle", "connecting", "connected", "closed"), states);
        // Once closed, the same session id is refused as closed.
        assertEquals("CAMERA_SESSION_CLOSED", code(host.call("TelroNorNative", "cameraSetupRequest", id,
                new JSONObject().put("path", "/settings"))));
    }

    @Test
    public void openRules() throws Exception {
        // An unknown key such as password makes the open invalid, and so does a host given without
        // an SSID.
        assertEquals("CAMERA_REQUEST_INVALID", code(host.call("TelroNorNative", "openCameraSetup",
                new JSONObject().put("password", "x"))));
        assertEquals("CAMERA_REQUEST_INVALID", code(host.call("TelroNorNative", "openCameraSetup",
                new JSONObject().put("host", "192.168.1.89"))));
        // Without an SSID, any camera network by its prefix is joined, and its name reported.
        assertEquals(ShadowCameraWifi.SSID, connect().getString("ssid"));
        // A second open while a session is connected gives CAMERA_SETUP_BUSY, and an id that names
        // no session is treated as closed.
        assertEquals("CAMERA_SETUP_BUSY", code(host.call("TelroNorNative", "openCameraSetup", new JSONObject())));
        assertEquals("CAMERA_SESSION_CLOSED", code(host.call("TelroNorNative", "cameraSetupRequest", "other",
                new JSONObject().put("path", "/settings"))));
    }

    @Test
    public void requestRules() throws Exception {
        String id = connect().getString("sessionId");
        // An unknown key, an unsupported method, a path starting with two slashes (which would
        // name another host) and a body on a GET: each must give CAMERA_REQUEST_INVALID.
        for (JSONObject descriptor : new JSONObject[] {new JSONObject().put("path", "/a").put("timeout", 1),
                new JSONObject().put("method", "PUT").put("path", "/a"), new JSONObject().put("path", "//other/a"),
                new JSONObject().put("path", "/a").put("body", new JSONObject())}) {
            assertEquals(descriptor.toString(), "CAMERA_REQUEST_INVALID",
                    code(host.call("TelroNorNative", "cameraSetupRequest", id, descriptor)));
        }
        // The camera's network reaches nothing but the camera.
        camera.close();
        // With the stub closed, the GET fails in transit and gets CAMERA_REQUEST_FAILED; only a
        // POST that started sending is reported as CAMERA_APPLY_UNKNOWN.
        assertEquals("CAMERA_REQUEST_FAILED", code(host.call("TelroNorNative", "cameraSetupRequest", id,
                new JSONObject().put("path", "/settings"))));
    }

    @Test
    public void wifiAndPermissionErrors() throws Exception {
        String denied = host.exec("TelroNorNative", "openCameraSetup", new JSONObject());
        // Denying the single permission request ends the open with CAMERA_PERMISSION_DENIED.
        host.answerPermissions(false);
        assertEquals("CAMERA_PERMISSION_DENIED", code(host.await(denied)));
        // With Wi-Fi off the open fails at once, and since no session opened, the state's
        // sessionId is null.
        host.activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertEquals("CAMERA_WIFI_DISABLED", code(host.call("TelroNorNative", "openCameraSetup", new JSONObject())));
        assertTrue(host.call("TelroNorNative", "getCameraSetupState").json().isNull("sessionId"));
    }
}

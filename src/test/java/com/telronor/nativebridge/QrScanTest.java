/*
 * Robolectric tests of QR scanning through the TelroNorNative bridge, with CameraX set up by
 * StandInCamera before each test and shut down after it. The calls go in order: prepareQR asks for
 * camera permission, showQR places the preview, setScanRegion and setFlashlight adjust it, and
 * scanQR answers once a frame fed with StandInCamera.show holds a code inside the region, or when
 * cancelQR ends the scan.
 */
package com.telronor.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telronor.Host;
import com.telronor.stubs.StandInCamera;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class QrScanTest {
    private final Host host = new Host();
    private final View webView = host.webView.getView();

    @Before
    public void standInCamera() {
        // The shutdown in releaseCamera lets the next test configure the provider again.
        ProcessCameraProvider.configureInstance(StandInCamera.config());
    }

    @After
    public void releaseCamera() throws Exception {
        // Each future is polled with host.pump() between checks, so get() below returns without
        // blocking.
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(host.activity);
        while (!provider.isDone()) host.pump();
        ListenableFuture<Void> shutdown = provider.get().shutdownAsync();
        while (!shutdown.isDone()) host.pump();
    }

    /** A frame of the camera's buffer with a QR code of the text, centred at (x, y) in the buffer. */
    private static byte[] frame(String text, int x, int y) throws Exception {
        int width = StandInCamera.SENSOR.getWidth();
        byte[] luminance = new byte[width * StandInCamera.SENSOR.getHeight()];
        Arrays.fill(luminance, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int row = 0; row < code.getHeight(); row++) {
            for (int column = 0; column < code.getWidth(); column++) {
                if (code.get(column, row)) {
                    // Places the code's top-left pixel at (x - width/2, y - height/2); for a
                    // 240-pixel code centred at (640, 360) that is (520, 240). The centre must lie
                    // at least half the code's size from every edge, or the index runs past the
                    // buffer or onto another row.
                    luminance[(y - code.getHeight() / 2 + row) * width + x - code.getWidth() / 2 + column] = 0;
                }
            }
        }
        return luminance;
    }

    /**
     * Edges are fractions of the viewport, sent with the WebView's current size; scanErrors shows
     * that a mismatched viewport is refused.
     */
    private JSONObject region(double left, double top, double right, double bottom) throws Exception {
        return new JSONObject().put("left", left).put("top", top).put("right", right).put("bottom", bottom)
                .put("viewportWidth", webView.getWidth()).put("viewportHeight", webView.getHeight());
    }

    private Host.Message prepare(boolean granted) {
        String prepare = host.exec("TelroNorNative", "prepareQR");
        host.answerPermissions(granted);
        return host.await(prepare);
    }

    private int background() {
        // Reads the colour last set on the WebView through Robolectric's shadow: 0 (transparent)
        // while the preview shows, white once it is gone.
        return ((ShadowWebView) Shadow.extract(webView)).getBackgroundColor();
    }

    @Test
    public void codeInFrontOfTheCameraComesBackAsText() throws Exception {
        assertTrue(prepare(true).json().getBoolean("authorized"));
        assertTrue(host.call("TelroNorNative", "showQR").ok());
        ViewGroup parent = (ViewGroup) webView.getParent();
        // showQR puts a PreviewView just behind the WebView in the same parent, and the
        // transparent WebView lets it show through.
        assertTrue(parent.getChildAt(parent.indexOfChild(webView) - 1) instanceof PreviewView);
        assertEquals(0, background());
        assertTrue(host.call("TelroNorNative", "setScanRegion", region(0.1, 0.1, 0.9, 0.9)).ok());
        assertTrue(host.call("TelroNorNative", "setFlashlight", true).ok());
        // StandInCamera.torch() reports the torch as the bridge left it; the successful scan turns
        // it off and makes the WebView white again.
        assertTrue(StandInCamera.torch());

        String scan = host.exec("TelroNorNative", "scanQR");
        StandInCamera.show(frame("telronor:cam-1", 640, 360));
        JSONObject result = host.await(scan).json();
        assertEquals("telronor:cam-1", result.getString("text"));
        assertFalse(result.getBoolean("cancelled"));
        assertFalse(StandInCamera.torch());
        assertEquals(Color.WHITE, background());
    }

    @Test
    public void codeOutsideTheRegionIsNotReturned() throws Exception {
        prepare(true);
        host.call("TelroNorNative", "showQR");
        // The region covers the top 30% of the viewport, while the code is drawn at the buffer
        // centre, so it is expected to fall outside.
        host.call("TelroNorNative", "setScanRegion", region(0, 0, 1, 0.3));
        String scan = host.exec("TelroNorNative", "scanQR");
        // A second scan while the first is pending fails with CAMERA_BUSY.
        assertEquals("CAMERA_BUSY", host.call("TelroNorNative", "scanQR").json().getString("code"));
        StandInCamera.show(frame("telronor:cam-1", 640, 360));
        // About 200 ms of pumping gives the analyser time to see the frame; no answer may arrive.
        for (int tries = 0; tries < 20; tries++) {
            Thread.sleep(10);
            host.pump();
        }
        assertTrue(host.messages(scan).isEmpty());
        host.call("TelroNorNative", "cancelQR");
        JSONObject cancelled = host.messages(scan).get(0).json();
        assertEquals("", cancelled.getString("text"));
        assertTrue(cancelled.getBoolean("cancelled"));
        assertTrue(host.call("TelroNorNative", "hideQR").ok());
        assertEquals(Color.WHITE, background());
    }

    @Test
    public void scanErrors() throws Exception {
        JSONObject denied = prepare(false).json();
        assertFalse(denied.getBoolean("authorized"));
        assertTrue(denied.getBoolean("denied"));
        assertFalse(denied.getBoolean("restricted"));
        // With permission denied, showQR is refused, and scanQR, with nothing shown, reports
        // CAMERA_UNAVAILABLE.
        assertEquals("CAMERA_ACCESS_DENIED", host.call("TelroNorNative", "showQR").json().getString("code"));
        assertEquals("CAMERA_UNAVAILABLE", host.call("TelroNorNative", "scanQR").json().getString("code"));
        // A zero-width region, and then valid edges with a viewport width twice the WebView's, are
        // both refused.
        assertEquals("INVALID_SCAN_REGION",
                host.call("TelroNorNative", "setScanRegion", region(0.5, 0, 0.5, 1)).json().getString("code"));
        JSONObject otherViewport = region(0, 0, 1, 1).put("viewportWidth", webView.getWidth() * 2);
        assertEquals("INVALID_SCAN_REGION",
                host.call("TelroNorNative", "setScanRegion", otherViewport).json().getString("code"));
    }
}

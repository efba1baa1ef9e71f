package com.telronor.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for connections over the camera's Wi-Fi network: it reaches the camera's address
 * alone, and the setting telronor.camera.address (host:port) points that address at this machine,
 * where CameraServer plays the camera. Nothing is sent to the camera's real address.
 */
@Implements(Network.class)
public class ShadowCameraNetwork extends ShadowNetwork {
    public static final String SETTING = "telronor.camera.address";

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        String camera = System.getProperty(SETTING);
        if (camera == null || !ShadowCameraWifi.CAMERA.equals(url.getHost())) {
            throw new ConnectException("No route to " + url.getHost());
        }
        int colon = camera.lastIndexOf(':');
        return new URL(url.getProtocol(), camera.substring(0, colon),
                Integer.parseInt(camera.substring(colon + 1)), url.getFile()).openConnection(Proxy.NO_PROXY);
    }
}

/*
 * Answers each network request on the given handler while its callback is still registered: a
 * Wi-Fi specifier matching SSID gets a network with that SSID, Wi-Fi transport and a wlan0 link
 * with an address and route, and any other request gets onUnavailable.
 */
package com.telronor.stubs;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the camera's Wi-Fi network, a device these machines lack: a Wi-Fi request whose
 * specifier matches the camera's SSID is joined, and the network becomes available with its SSID,
 * an IPv4 address and a route to the camera's address. Any other request is unavailable.
 */
@Implements(ConnectivityManager.class)
public class ShadowCameraWifi extends ShadowConnectivityManager {
    public static final String SSID = "TelroNor.com_CAM01";
    static final String CAMERA = "192.168.1.88";

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback,
                                  Handler handler, int timeoutMs) {
        super.requestNetwork(request, callback, handler, timeoutMs);
        boolean camera = request.getNetworkSpecifier() instanceof WifiNetworkSpecifier
                && ((WifiNetworkSpecifier) request.getNetworkSpecifier()).ssidPatternMatcher.match(SSID);
        handler.post(() -> {
            if (!getNetworkCallbacks().contains(callback)) return;
            if (!camera) {
                callback.onUnavailable();
                return;
            }
            Network network = ShadowNetwork.newInstance(88);
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities());
            callback.onLinkPropertiesChanged(network, link());
        });
    }

    private static NetworkCapabilities capabilities() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).setTransportInfo(info);
        return capabilities;
    }

    private static LinkProperties link() {
        try {
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName("wlan0");
            properties.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.2"), 24));
            properties.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("192.168.1.0"), 24), null, "wlan0"));
            return properties;
        } catch (UnknownHostException error) {
            throw new IllegalStateException(error);
        }
    }
}

package com.lornezo.interfaces;

/**
 * Warns that WiFi dropped, passing the service that could not download: 1 points, 2 camera list,
 * 3 camera image.
 */
public interface WiFiDisconnectedListener {

    public void warnWiFiDisconnected(int serviceToWarn);
}

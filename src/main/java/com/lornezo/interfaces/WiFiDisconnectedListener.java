package com.lornezo.interfaces;

/**
 * Warns that WiFi dropped, passing a counter value.
 */
public interface WiFiDisconnectedListener {

    public void warnWiFiDisconnected(int counter);
}

package com.lornezo.interfaces;

/**
 * Callback for the result of removing a device.
 */
public interface RemoveDeviceListener {

    public void removeDeviceFailed(String message, String type);

    public void removeDeviceFinished();
}

/*
 * Callback pair: failure with a code and a description, or completion.
 */
package com.lornezo.interfaces;

public interface RemoveDeviceListener {

    public void removeDeviceFailed(String code, String description);

    public void removeDeviceFinished();
}

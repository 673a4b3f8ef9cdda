/*
 * Callback pair: completion, or failure with error text, for sending push settings.
 */
package com.lornezo.interfaces;

public interface PushSettingsListener {

    public void finishedSendingPushSettings();

    public void failedSendingPushSettings(String error);
}

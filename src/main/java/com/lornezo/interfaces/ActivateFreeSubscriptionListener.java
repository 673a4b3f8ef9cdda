/*
 * Callback pair: failure with an error string, or completion with a session id.
 */
package com.lornezo.interfaces;

public interface ActivateFreeSubscriptionListener {

    public void activatingFreeSubscriptionFailed(String error);

    public void activatingFreeSubscriptionFinished(String sessionId);
}

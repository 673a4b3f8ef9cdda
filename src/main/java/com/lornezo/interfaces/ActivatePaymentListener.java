/*
 * Callback pair: failure with a reason, or completion with a message.
 */
package com.lornezo.interfaces;

public interface ActivatePaymentListener {

    public void activationPaymentFailed(String reason);

    public void activationPaymentFinished(String message);
}

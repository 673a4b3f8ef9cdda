/*
 * Callback pair: failure with a message, or completion.
 */
package com.lornezo.interfaces;

public interface ResendEmailListener {

    public void resendEmailFailed(String message);

    public void resendEmailFinished();
}

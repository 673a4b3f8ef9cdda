/*
 * Callback pair: failure with an error string, or completion with no data.
 */
package com.lornezo.interfaces;

public interface ForgotPasswordListener {

    public void forgotPasswordFailed(String error);

    public void forgotPasswordFinished();
}

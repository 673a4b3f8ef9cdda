/*
 * Callback pair: error text, or session id, credentials, message and email-verified flag.
 */
package com.lornezo.interfaces;

public interface LoginListener {

    public void failedLogingIn(String error);

    public void logedIn(String sessionId, String email, String password, String message, boolean emailVerifyed);
}

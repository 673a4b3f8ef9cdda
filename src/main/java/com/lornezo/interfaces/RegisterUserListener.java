/*
 * Callback pair: error text, or the same login data that LoginListener's logedIn receives.
 */
package com.lornezo.interfaces;

public interface RegisterUserListener {

    public void registerFailed(String error);

    public void logedIn(String sessionId, String email, String password, String message, boolean emailVerifyed);
}

/*
 * Single callback that receives a registration token string.
 */
package com.lornezo.interfaces;

public interface OnGCMRegisteredListener {
    void onDone(String registrationToken);
}

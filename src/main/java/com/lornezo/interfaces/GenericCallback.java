package com.lornezo.interfaces;

/**
 * Completion callback; the error is null on success.
 */
public interface GenericCallback {
    void onDone(Exception error);
}

package com.lornezo.activities;

/**
 * Implemented by activities so shared code can query their lifecycle and window mode.
 */
public interface IActivityHelper {

    public boolean isActivityDestroyed();

    /** Specifies if activity is full screen (without title bar). */
    public boolean isFullScreen();

}

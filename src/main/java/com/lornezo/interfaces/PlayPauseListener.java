/*
 * Pair of callbacks that signal start and pause.
 */
package com.lornezo.interfaces;

public interface PlayPauseListener {

    public void onStart();

    public void onPause();
}

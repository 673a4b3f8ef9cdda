/*
 * Overrides VideoView's start and pause so that an optional PlayPauseListener hears of each call
 * after the base class has acted. With no listener set, the view behaves exactly like a plain
 * VideoView.
 */
package com.lornezo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.lornezo.interfaces.PlayPauseListener;

/**
 * VideoView that tells its PlayPauseListener when playback starts and pauses, so a play button can
 * follow it.
 */
public class CustomVideoView extends VideoView {

    private PlayPauseListener mPlayPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mPlayPauseListener = listener;
    }

    @Override
    public void start() {
        // The base call runs first, so the listener sees the state after the change. Only these
        // two methods notify it; stopping, completion and seeking do not.
        super.start();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mPlayPauseListener != null) {
            mPlayPauseListener.onPause();
        }
    }
}

package com.lornezo.model.observer;

/**
 * App-wide event hub of the main screen; cleanUp releases it when that screen goes away, so the
 * next screen starts with a fresh one.
 */
public class EventManager {

    private static EventManager instance;

    public static synchronized EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    /**
     * Clears the shared instance only if it is still this one, so a stale manager cannot drop a
     * newer instance. It locks the same monitor as getInstance.
     */
    public void cleanUp() {
        synchronized (EventManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}

package com.lornezo.interfaces;

/**
 * Callback for subscription failure or completion with a command.
 */
public interface SubscriptionsListener {

    public void subscriptionFailed(String res_message);

    public void subscriptionFinished(String command, String args);
}

package com.lornezo.interfaces;

/**
 * Callback for subscription failure or completion with the plans and the free plan, as JSON.
 */
public interface SubscriptionsListener {

    public void subscriptionFailed(String res_message);

    public void subscriptionFinished(String subscriptions, String freeSubscription);
}

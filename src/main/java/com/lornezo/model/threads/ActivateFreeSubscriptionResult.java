/*
 * The result of activating the free plan, adding the returned subscription data string to
 * Response's success flag and description.
 */
package com.lornezo.model.threads;

public class ActivateFreeSubscriptionResult extends Response {
	private String subscriptionData;

	public ActivateFreeSubscriptionResult() {
	}

	public void setSubscriptionData(String subscriptionData) {
		this.subscriptionData = subscriptionData;
	}

	public String getSubscriptionData() {
		return subscriptionData;
	}
}

/*
 * Subscription whose type is set to FREE on construction, with an added message string read
 * through getMessages.
 */
package com.lornezo.model;

import com.lornezo.utils.Constants;

public class FreeSubscription extends Subscription {
	
	private String message;

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessages() {
		return message;
	}
	
	public FreeSubscription() {
		setSubscriptionType(Constants.SubscriptionType.FREE);
	}
}

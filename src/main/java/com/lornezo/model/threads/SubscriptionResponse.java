/*
 * A Response carrying the allSubs and freeSub strings as received.
 */
package com.lornezo.model.threads;

public class SubscriptionResponse extends Response {
	public String allSubs;
	public String freeSub;

	public SubscriptionResponse() {
	}
}

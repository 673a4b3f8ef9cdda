/*
 * The result of activating a payment, with no fields beyond Response's.
 */
package com.lornezo.model.threads;

public class ActivatePaymentResult extends Response {

	public ActivatePaymentResult() {
	}
}

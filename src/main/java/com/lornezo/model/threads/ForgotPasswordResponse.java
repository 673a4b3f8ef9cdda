/*
 * The result of a forgot-password request, with no fields beyond Response's.
 */
package com.lornezo.model.threads;

public class ForgotPasswordResponse extends Response {

	public ForgotPasswordResponse() {
	}
}

/*
 * The result of a resend-email request, with no fields beyond Response's.
 */
package com.lornezo.model.threads;

public class ResendEmailResponse extends Response {

	public ResendEmailResponse() {
	}
}

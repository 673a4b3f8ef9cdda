/*
 * A login result that adds the session id and account fields, as public fields, to Response.
 */
package com.lornezo.model.threads;

public class LoginResponse extends Response {
	public String sessionId;
	public String email;
	public String password;
	public String subscriptionData;
	public boolean isEmailVerified;

	public LoginResponse() {
	}
}

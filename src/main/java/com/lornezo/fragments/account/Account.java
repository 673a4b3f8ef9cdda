package com.lornezo.fragments.account;

/**
 * The account that a login or register answered with. The arguments come in the order that the
 * login and register listeners hand them on: session id first.
 */
class Account {

	private final String sessionID;
	private final String email;
	private final String password;
	/**
	 * The only field that can change after construction.
	 */
	private String subscriptionData;
	private final boolean emailVerified;

	/**
	 * Four String parameters come first, so swapped arguments still compile. Callers must pass
	 * session id, email, password, then subscription data.
	 */
	Account(String sessionID, String email, String password, String subscriptionData, boolean emailVerified) {
		this.sessionID = sessionID;
		this.email = email;
		this.password = password;
		this.subscriptionData = subscriptionData;
		this.emailVerified = emailVerified;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getSubscriptionData() {
		return subscriptionData;
	}

	public void setSubscriptionData(String subscriptionData) {
		this.subscriptionData = subscriptionData;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}
}

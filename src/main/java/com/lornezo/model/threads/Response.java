package com.lornezo.model.threads;

/**
 * Result of a background request: whether it succeeded and the text to show when it did not.
 */
public class Response {
	/**
	 * Defaults to false, so a result that was never filled in reads as failed.
	 */
	public boolean success;
	public String description;

	public Response() {
	}
}

package com.lornezo.model.threads;

/**
 * Keeps the server's raw status code beside the success flag.
 */
public class RemoveDeviceResponse extends Response {
	/** The status code the server answered with. */
	public String code;

	public RemoveDeviceResponse() {
	}
}

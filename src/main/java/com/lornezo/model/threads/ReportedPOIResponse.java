/*
 * A Response carrying a point together with its enforcmentType number.
 */
package com.lornezo.model.threads;

import com.lornezo.model.POI;

public class ReportedPOIResponse extends Response {
	public int enforcmentType;
	public POI poi;

	public ReportedPOIResponse() {
	}
}

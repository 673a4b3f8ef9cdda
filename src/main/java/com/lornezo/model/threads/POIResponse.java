/*
 * A Response that also carries the one point it concerns.
 */
package com.lornezo.model.threads;

import com.lornezo.model.POI;

public class POIResponse extends Response {
	public POI poi;

	public POIResponse() {
	}
}

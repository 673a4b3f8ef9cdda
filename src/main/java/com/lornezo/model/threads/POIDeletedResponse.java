package com.lornezo.model.threads;

import com.lornezo.model.POI;

/**
 * Result of a vote; deleted marks a vote that removes the point on this device.
 */
public class POIDeletedResponse extends Response {
	public boolean alertAudio;
	public POI poi;
	public boolean deleted;
	/**
	 * A String here, unlike the int point type that POI takes.
	 */
	public String poiType;
	public int score;

	public POIDeletedResponse() {
	}
}

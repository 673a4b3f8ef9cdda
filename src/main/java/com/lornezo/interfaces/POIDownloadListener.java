/*
 * Single callback that delivers a freshly downloaded list of POI objects.
 */
package com.lornezo.interfaces;

import com.lornezo.model.POI;

import java.util.ArrayList;

public interface POIDownloadListener {

    public void newPOIsDownloaded(ArrayList<POI> list);
}

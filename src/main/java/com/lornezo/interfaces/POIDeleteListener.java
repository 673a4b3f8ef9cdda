/*
 * Single callback, named voted, that receives a POIDeletedResponse.
 */
package com.lornezo.interfaces;

import com.lornezo.model.threads.POIDeletedResponse;

public interface POIDeleteListener {

    public void voted(POIDeletedResponse response);
}

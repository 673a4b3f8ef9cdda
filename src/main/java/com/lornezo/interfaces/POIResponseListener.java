/*
 * Single completion callback that receives a POIResponse.
 */
package com.lornezo.interfaces;

import com.lornezo.model.threads.POIResponse;

public interface POIResponseListener {
    void onDone(POIResponse response);
}

/*
 * Single callback that delivers a freshly downloaded list of TrafficCamera objects.
 */
package com.lornezo.interfaces;

import com.lornezo.model.TrafficCamera;

import java.util.ArrayList;

public interface CameraListListener {

    public void newCameraListDownloaded(ArrayList<TrafficCamera> list);
}

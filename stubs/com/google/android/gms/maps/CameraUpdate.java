/* Stand-in for the Google Maps SDK (com.google.android.gms.maps), which needs Google Play services. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: turns the current camera position into the new one. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}

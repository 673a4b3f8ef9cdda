package com.lornezo.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Utility methods for working with locations and location providers.
 */
public final class LocationUtils {

	private LocationUtils() {
		// empty. no instances
	}

    public static Location getLastKnownLocation(LocationManager locManager) {
        if(locManager == null) {
            return null;
        }

        Location location = null;
        if (locManager != null) {
            Location gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location passiveLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            // Fixes older than one hour are discarded
            int oneHour = 60 * 60 * 1000;
            long now = System.currentTimeMillis();
            if (gpsLocation != null && now - gpsLocation.getTime() > oneHour) {
                gpsLocation = null;
            }
            if (networkLocation != null && now - networkLocation.getTime() > oneHour) {
                networkLocation = null;
            }
            if (passiveLocation != null && now - passiveLocation.getTime() > oneHour) {
                passiveLocation = null;
            }

            // A provider wins only if it beats both others; a null competitor always counts as
            // worse.
            if ((gpsLocation == null ? false : isBetterLocation(gpsLocation, networkLocation))
                    && isBetterLocation(gpsLocation, passiveLocation)) {
                return gpsLocation;
            }
            else if ((networkLocation == null ? false : isBetterLocation(networkLocation, gpsLocation))
                    && isBetterLocation(networkLocation, passiveLocation)) {
                return networkLocation;
            }
            else if ((passiveLocation == null ? false : isBetterLocation(passiveLocation, gpsLocation))
                    && isBetterLocation(passiveLocation, networkLocation)) {
                return passiveLocation;
            }

            // No fresh fix won, so fall back to the raw last fixes in GPS, network, passive order,
            // ignoring age; may return null.
            gpsLocation = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            passiveLocation = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (gpsLocation != null)
                location = gpsLocation;
            else if (networkLocation != null)
                location = networkLocation;
            else
            {
                location = passiveLocation;
            }
        }
        return location;
    }

	/**
	 * Check for provider enabled.
	 */
	private static boolean isProviderEnabled(Context context, String provider) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Throws if context is null, since getSystemService is called without a check.
		return lm.isProviderEnabled(provider);
	}

	/**
	 * Check for GPS provider.
	 */
	public static boolean isGPSProviderEnabled(Context context) {
		return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
	}

	/**
	 * Check for Network provider.
	 */
	public static boolean isNetworkProviderEnabled(Context context) {
		return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
	}

    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param prevLocation  The current Location fix, to which you want to compare the new one
      */
    public static boolean isBetterLocation(Location location, Location prevLocation) {
        // The new location must not be null; only prevLocation is allowed to be null.
        if (prevLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - prevLocation.getTime();
        // Example: a fix 3 minutes newer wins regardless of accuracy.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
        }
        else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - prevLocation.getAccuracy());

        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // More than 200 m worse is accepted only when newer and from the same provider is not
        // enough.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                prevLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /** Checks whether two providers are the same */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static LatLng locationToLatLng(Location loc) {
		// Unlike GeoUtils.locationToLatLng, this throws on a null location.
		return new LatLng(loc.getLatitude(), loc.getLongitude());
	}
}

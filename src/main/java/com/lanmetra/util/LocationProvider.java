package com.lanmetra.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Gives the device's location to one caller at a time. Without the location permission it asks
 * for it (request code 1) and the caller retries once the permission result arrives.
 */
public class LocationProvider {

    private static final String TAG = "LocationProvider";

    private static LocationProvider instance = null;

    public interface LocationListener {
        void onLocation(Location location);

        void onError(String errorMessage);
    }

    public static synchronized LocationProvider getInstance() {
        if (instance == null) {
            instance = new LocationProvider();
        }
        return instance;
    }

    /**
     * Returns the last known fix when there is one. Otherwise returns null and answers the listener
     * later: with a new fix, or with an error when no provider is on. Returns null without an
     * answer while the permission is being asked for.
     */
    @SuppressLint("MissingPermission")
    public Location requestLocation(final LocationListener listener) {
        if (!TheChurchApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.debug(TAG, "Waiting for the location permission");
            return null;
        }

        LocationManager manager = (LocationManager) TheChurchApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (manager != null) {
            for (String candidate : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                if (manager.isProviderEnabled(candidate)) {
                    Location last = manager.getLastKnownLocation(candidate);
                    if (last != null) {
                        return last;
                    }
                    if (provider == null) {
                        provider = candidate;
                    }
                }
            }
        }

        if (provider == null) {
            listener.onError("Location unavailable");
            return null;
        }

        manager.requestSingleUpdate(provider, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onError("Location unavailable");
            }
        }, Looper.getMainLooper());
        return null;
    }
}

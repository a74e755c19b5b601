/* Stand-in for the Google Play services client (no Google Play services app runs here): see README. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The fused provider, served by the device's GPS provider through LocationManager. */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Unlike the fused provider, this reads only the GPS provider's last known fix, so it is null
     * until LocationManager has a GPS location.
     */
    @SuppressWarnings("MissingPermission")
    public Location getLastLocation(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @SuppressWarnings("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener gps = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        removeLocationUpdates(client, listener);
        registered.put(listener, gps);
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                request.smallestDisplacement, gps, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener gps = registered.remove(listener);
        if (gps != null) {
            manager(client).removeUpdates(gps);
        }
    }
}

/*
 * Stand-in for Google Play services (not the real library): the fused location API hands the
 * phone's own LocationManager fixes, from every enabled provider, to the listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> active = new HashMap<>();

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager manager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = listener::onLocationChanged;
            active.put(listener, forward);
            // Only providers enabled at request time are registered, and each delivers its own
            // fixes; the real fused provider merges its sources into one stream and honours the
            // priority.
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, forward,
                            Looper.getMainLooper());
                }
            }
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = active.remove(listener);
            if (forward != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE))
                        .removeUpdates(forward);
            }
        }
    }
}

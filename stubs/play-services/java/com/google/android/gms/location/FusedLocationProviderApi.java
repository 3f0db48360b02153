// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Location through Android's own LocationManager, found from the client's Context. The caller
 * must hold the location permission.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The last known GPS fix, else the last known network fix, else null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Forwards GPS fixes to the listener on the main looper, at most every request interval,
     * until the client disconnects.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        final android.location.LocationListener forwarder = new android.location.LocationListener() {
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
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                forwarder, Looper.getMainLooper());
        client.addDisconnectTask(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(forwarder);
            }
        });
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}

// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

/** Receives the map of a MapView once it can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

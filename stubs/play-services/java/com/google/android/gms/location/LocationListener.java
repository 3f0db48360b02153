// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.location;

import android.location.Location;

/** Receives location updates requested through FusedLocationProviderApi. */
public interface LocationListener {
    void onLocationChanged(Location location);
}

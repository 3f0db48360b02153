// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import android.location.Location;

/** Supplies locations to a map's my-location layer between activate and deactivate. */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** Takes each new location from the source. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

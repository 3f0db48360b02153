// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with. */
public class Api {
}

// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.common;

/** The outcome of a failed connection. This client never fails, so none is ever made. */
public class ConnectionResult {
}

// Stand-in for the Google Play services client API that MapsFragment uses; the real client
// libraries only talk to the Google Play services app, which this host lacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client that needs no service: connect succeeds at once and tells the callbacks so. It keeps
 * the Context it was built with, for the APIs that work through Android's own services.
 */
public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<Runnable> disconnectTasks = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    /** Marks the client connected and calls onConnected(null) on each callback. */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    /** Marks the client disconnected and runs, once, each task added since the last disconnect. */
    public void disconnect() {
        connected = false;
        List<Runnable> tasks = new ArrayList<>(disconnectTasks);
        disconnectTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Adds work to undo on the next disconnect, such as removing location updates. */
    public void addDisconnectTask(Runnable task) {
        disconnectTasks.add(task);
    }

    /** Builds a client for a Context. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Accepted for the caller's sake; connecting never fails, so it is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new ArrayList<>(connectionCallbacks));
        }
    }

    /** Told when the client connects or its connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when a connection attempt fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}

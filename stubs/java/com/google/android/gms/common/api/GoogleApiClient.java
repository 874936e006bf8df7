// Stand-in for Google Play services' GoogleApiClient. Play services is a host app on the device;
// here the client connects at once to the APIs it was given and reports onConnected.
package com.google.android.gms.common.api;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final OnConnectionFailedListener failedListener;

    private GoogleApiClient(Builder builder) {
        this.apis = builder.apis;
        this.callbacks = builder.callbacks;
        this.failedListener = builder.failedListener;
    }

    /**
     * Runs every callback right away, inside this call, with a null bundle; the real client
     * connects asynchronously and reports later.
     */
    public void connect() {
        if (apis.isEmpty()) {
            if (failedListener != null) failedListener.onConnectionFailed(new ConnectionResult("No API was added"));
            return;
        }
        Log.d("GoogleApiClient", "connected to " + apis);
        for (ConnectionCallbacks callback : callbacks) callback.onConnected(null);
    }

    public static class Builder {
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private OnConnectionFailedListener failedListener;

        public Builder(android.content.Context context) {
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * Only stores the listener; the real builder also connects and disconnects the client with
         * the activity's lifecycle.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

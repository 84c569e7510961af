/*
 * Stand-in for Google Play services (not the real library): connect() reports to the connection
 * callbacks on the main thread, as the real client does once it is connected.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private ConnectionCallbacks callbacks;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Always calls onConnected(null) on a later main-looper turn; the real client may fail and
     * call the failed listener, which this stub drops.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callbacks != null) callbacks.onConnected(null);
        });
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }
}

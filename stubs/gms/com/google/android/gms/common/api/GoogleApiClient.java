/*
 * Stand-in for Google Play services' GoogleApiClient. The real client talks to the
 * Play services program on the device, which is not here; this one is connected from build() until
 * disconnect(), and its APIs (the stand-in Places) reach the server set by "fillr.server".
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.Callable;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract void unregisterConnectionFailedListener(OnConnectionFailedListener listener);

    public abstract PendingResult<Status> clearDefaultAccountAndReconnect();

    public static class Builder {
        private OnConnectionFailedListener listener;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient() {
                private boolean connected = true;

                @Override
                public boolean isConnected() {
                    return connected;
                }

                @Override
                public void disconnect() {
                    connected = false;
                }

                @Override
                public void unregisterConnectionFailedListener(OnConnectionFailedListener failedListener) {
                    if (listener == failedListener) {
                        listener = null;
                    }
                }

                @Override
                public PendingResult<Status> clearDefaultAccountAndReconnect() {
                    connected = true;
                    return new PendingResult<>(new Callable<Status>() {
                        @Override
                        public Status call() {
                            return Status.SUCCESS;
                        }
                    });
                }
            };
        }
    }
}

// Stand-in for play-services-base's GoogleApiClient: connects at once on the main looper (the services are local stand-ins).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract Context getContext();

    /** Runs when this client disconnects (the location stand-in stops its updates here). */
    public abstract void addDisconnectAction(Runnable action);

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Never called: connecting to the stand-ins cannot fail. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Ignores the api, and build() never checks that one was added, whereas the real builder
         * throws when it is built with no API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new LocalClient(mContext, mCallbacks);
        }
    }

    private static final class LocalClient extends GoogleApiClient {
        private static final int DISCONNECTED = 0;
        private static final int CONNECTING = 1;
        private static final int CONNECTED = 2;

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks;
        private final List<Runnable> mDisconnectActions = new ArrayList<>();
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private int mState = DISCONNECTED;

        LocalClient(Context context, List<ConnectionCallbacks> callbacks) {
            mContext = context;
            mCallbacks = callbacks;
        }

        @Override
        public void connect() {
            if (mState != DISCONNECTED)
                return;
            mState = CONNECTING;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mState != CONNECTING)
                        return;
                    mState = CONNECTED;
                    for (ConnectionCallbacks callbacks : mCallbacks)
                        callbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            mState = DISCONNECTED;
            for (Runnable action : mDisconnectActions)
                action.run();
            mDisconnectActions.clear();
        }

        @Override
        public boolean isConnected() {
            return mState == CONNECTED;
        }

        @Override
        public boolean isConnecting() {
            return mState == CONNECTING;
        }

        @Override
        public Context getContext() {
            return mContext;
        }

        @Override
        public void addDisconnectAction(Runnable action) {
            mDisconnectActions.add(action);
        }
    }
}

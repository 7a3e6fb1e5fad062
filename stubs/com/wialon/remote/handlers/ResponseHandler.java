// Stand-in for the tracking server SDK's response callback: the base methods forward to the
// wrapped callback, if one was given.
package com.wialon.remote.handlers;

public class ResponseHandler {
    private final ResponseHandler mCallback;

    public ResponseHandler() {
        this(null);
    }

    public ResponseHandler(ResponseHandler callback) {
        mCallback = callback;
    }

    public void onSuccess(String response) {
        if (mCallback != null) {
            mCallback.onSuccess(response);
        }
    }

    public void onFailure(int errorCode, Throwable throwableError) {
        if (mCallback != null) {
            mCallback.onFailure(errorCode, throwableError);
        }
    }
}

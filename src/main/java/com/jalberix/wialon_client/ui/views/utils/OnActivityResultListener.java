package com.jalberix.wialon_client.ui.views.utils;

import android.content.Intent;

/**
 * A view that wants the result of an activity its fragment started.
 */
public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}

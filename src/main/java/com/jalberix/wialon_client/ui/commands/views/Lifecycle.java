package com.jalberix.wialon_client.ui.commands.views;

/**
 * Start and stop of the form's fragment, passed on to each field view.
 */
public interface Lifecycle {

    void onStart();

    void onStop();
}

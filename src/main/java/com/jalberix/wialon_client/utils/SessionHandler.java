package com.jalberix.wialon_client.utils;

/**
 * Told by MainActivity when a new session has been opened (after a login or a session restore).
 */
public interface SessionHandler {
    void onNewSession();
}

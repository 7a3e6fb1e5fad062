package com.jalberix.wialon_client.ui.fragments.events;

/**
 * Kind of an events load. NEW reloads the chosen day and clears the list, PREVIOUS loads the older
 * day, NEXT the newer one, and TODAY_REFRESH polls today again.
 */
public enum Load {
    NEW, PREVIOUS, NEXT, TODAY_REFRESH
}

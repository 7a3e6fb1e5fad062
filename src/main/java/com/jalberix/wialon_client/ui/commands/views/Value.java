package com.jalberix.wialon_client.ui.commands.views;

/**
 * One choice of a list, multilist or radios field: the text shown and the parameter sent.
 */
public class Value {

    public final String displayed;
    public final String param;

    public Value(String displayed, String param) {
        this.displayed = displayed;
        this.param = param;
    }
}

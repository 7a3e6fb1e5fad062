// Stand-in for the tracking server SDK's render layer: the name of a layer made on the server.
package com.wialon.render;

public class Layer {
    private final String mName;

    Layer(String name) {
        mName = name;
    }
}

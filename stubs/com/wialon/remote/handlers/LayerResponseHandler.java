// Stand-in for the tracking server SDK's render-layer callback: receives the created layer.
package com.wialon.remote.handlers;

import com.wialon.render.Layer;

public class LayerResponseHandler extends ResponseHandler {
    public void onSuccessLayer(Layer layer) {
    }
}

// Stand-in for the tracking server SDK's event listener interface.
package com.wialon.core;

public interface EventHandler {
    void onEvent(Enum eventType, Object sender, Object data, Object extra);
}

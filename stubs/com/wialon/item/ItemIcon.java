// Stand-in for the tracking server SDK's item icon: only its event type is used.
package com.wialon.item;

public class ItemIcon {
    public enum events { changeIcon }
}

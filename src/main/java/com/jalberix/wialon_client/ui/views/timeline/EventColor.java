package com.jalberix.wialon_client.ui.views.timeline;

/**
 * Colors of an event shown on the map: the base color of its filter tab, and the tone of that base
 * chosen for it with the tone slot it occupies. A tone of 0 means none is chosen yet.
 */
public class EventColor {

    private int baseColor;

    private int toneColor;

    private int colorIndex;

    public EventColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public int getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public int getToneColor() {
        return toneColor;
    }

    public void setToneColor(int toneColor) {
        this.toneColor = toneColor;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }
}

package com.lornezo.model;

/**
 * One row of the map pin colour legend: the pin drawable and what its colour means.
 */
public class ColorLegendItem {

    /**
     * A drawable resource id for the pin.
     */
    private final int iconId;
    private final String text;

    public ColorLegendItem(int iconId, String text) {
        this.iconId = iconId;
        this.text = text;
    }

    public int getIconId() {
        return iconId;
    }

    public String getText() {
        return text;
    }
}

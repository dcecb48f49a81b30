// Stand-in for MPAndroidChart's Entry, which can't be had here: an (x, y) point.
package com.github.mikephil.charting.data;

public class Entry {
    final float x;
    final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}

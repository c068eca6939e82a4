/*
 * Callbacks that report a position as x and y percentages, a scale factor and touch coordinates.
 */
package com.elratix.androidchess;

public interface GestureImageViewListener {
    void onPosition(float xPercent, float yPercent);
    void onScale(float scale);
    void onTouch(float x,float y);
}

/*
 * Callback receiving the target x and y of a move animation.
 */
package com.elratix.androidchess;

public interface MoveAnimationListener {

    void onMove(float tox, float toy);
}

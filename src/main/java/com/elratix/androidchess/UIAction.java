/*
 * Runnable UI command exposing an id, int name and icon values, and an enabled flag.
 */
package com.elratix.androidchess;

public interface UIAction extends Runnable {
    String getId();
    int getName();
    int getIcon();
    boolean enabled();
}

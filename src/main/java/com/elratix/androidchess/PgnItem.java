/*
 * Serializable holder of three public strings: key, name and pgn.
 */
package com.elratix.androidchess;

import java.io.Serializable;

public class PgnItem implements Serializable {

    public String key;
    public String name;
    public String pgn;
}

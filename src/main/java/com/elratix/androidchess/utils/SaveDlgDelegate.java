/*
 * Callback contract for saving under a name and checking whether a name exists.
 */
package com.elratix.androidchess.utils;

public interface SaveDlgDelegate {

    void saveWithName(String name) ;
    boolean fileExist(String name);

}

/*
 * Declares one method that turns the given fenString into a UIAction.
 */
package com.elratix.androidchess;

public interface ActionFactory {
    UIAction getAction(String fenString);
}

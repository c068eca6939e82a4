/*
 * Callbacks for loading a deduce game, a custom FEN click and finished game settings.
 */
package com.elratix.androidchess.utils;

public interface NewGameDelegate {

    public void loadDeduceGame();

    public void customFenClicked();

    public void didFinishedNewGameSettingWith(int sideType, int levelPly, String fenField, int timeControl);

}

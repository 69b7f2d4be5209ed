/*
 * Operations the activity calls on either player: channel list and index, playback toggles, icon
 * update, full screen and release.
 */
package com.garsavan.tvitalia;

public interface VideoPlayer {

    void play();

    void pause();

    void resume();

    void prev();

    void next();

    void playPause();

    void setImagePlayPause();

    void setStringsArray(String[] names, String[] urls);

    void setCurrentKanal(int currentKanal);

    Integer getCurrentKanal();

    void fullScreen();

    void destroy();
}

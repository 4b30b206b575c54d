package com.lanravo.trophies;

/**
 * Told when the trophy tutorial's button over the first trophy is tapped.
 */
public interface TrophyTutorialListener {
    /**
     * Takes no arguments: the tap is the only thing reported.
     */
    void onTrophyTutorialClicked();
}

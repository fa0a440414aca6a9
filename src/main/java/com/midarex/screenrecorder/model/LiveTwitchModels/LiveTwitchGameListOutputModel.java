/*
 * Gson fills the list; it stays null if the response lacks a "games" key.
 */
package com.midarex.screenrecorder.model.LiveTwitchModels;

import java.util.List;

/** The answer of Twitch's game search. */
public class LiveTwitchGameListOutputModel {
    private List<Game> games;

    public List<Game> getGames() {
        return games;
    }
}

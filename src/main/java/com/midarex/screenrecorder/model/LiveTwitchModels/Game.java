/*
 * Only Gson parsing fills the name, since there is no setter.
 */
package com.midarex.screenrecorder.model.LiveTwitchModels;

/** A Twitch game (stream category) from the game search. */
public class Game {
    private String name;

    public String getName() {
        return name;
    }
}

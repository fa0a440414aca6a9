/*
 * Gson fills name and logo; with no setters, parsing is their only source.
 */
package com.midarex.screenrecorder.model.LiveTwitchModels;

/**
 * The signed-in Twitch user, kept as JSON by PreferenceHelper.
 */
public class LiveTwitchUserOutputModel {
    private String name;
    private String logo;

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}

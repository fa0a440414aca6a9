/*
 * Gson fills both fields from the channel response, mapping the JSON keys "_id" and "stream_key"
 * onto them. With no setters, parsing is their only source.
 */
package com.midarex.screenrecorder.model.LiveTwitchModels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** The signed-in user's Twitch channel: its id and the stream key that opens its ingest. */
public class LiveTwitchChannelOutputModel implements Serializable {
    @SerializedName("_id")
    private String id;
    @SerializedName("stream_key")
    private String streamKey;

    public String getId() {
        return id;
    }

    public String getStreamKey() {
        return streamKey;
    }
}

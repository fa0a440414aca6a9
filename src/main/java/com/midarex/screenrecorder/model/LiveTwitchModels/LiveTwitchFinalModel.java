/*
 * Holds one channel response, fixed by the constructor. It is Serializable and its only field is
 * Serializable too, so the whole object can be serialized as it stands.
 */
package com.midarex.screenrecorder.model.LiveTwitchModels;

import java.io.Serializable;

/** A Twitch stream made ready by TwitchAPI.startLive: the channel it goes to. */
public class LiveTwitchFinalModel implements Serializable {
    private final LiveTwitchChannelOutputModel channelOutputModel;

    public LiveTwitchFinalModel(LiveTwitchChannelOutputModel channelOutputModel) {
        this.channelOutputModel = channelOutputModel;
    }

    public LiveTwitchChannelOutputModel getChannelOutputModel() {
        return channelOutputModel;
    }
}

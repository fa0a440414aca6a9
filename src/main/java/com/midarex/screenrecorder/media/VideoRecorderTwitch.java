/*
 * Holds only a nested, empty callback interface, giving the recording service a type to implement.
 */
package com.midarex.screenrecorder.media;

/**
 * The Twitch live recorder's side of the recording service: only its callback type is named by
 * the app (the service implements it); nothing builds the recorder.
 */
public class VideoRecorderTwitch {

    public interface TwitchRecordingCallback {
    }
}

package com.midarex.screenrecorder.model.LiveTwitchModels;

import java.io.Serializable;

/**
 * A started Twitch live stream, handed from screen to screen in an Intent extra.
 */
public class LiveTwitchFinalModel implements Serializable {
}

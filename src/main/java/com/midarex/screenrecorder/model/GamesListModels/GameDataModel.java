package com.midarex.screenrecorder.model.GamesListModels;

/**
 * A game entry; only named as the type of the games list's (unused) subscription.
 */
public class GameDataModel {
}

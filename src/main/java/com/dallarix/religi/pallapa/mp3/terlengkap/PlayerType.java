package com.dallarix.religi.pallapa.mp3.terlengkap;

/**
 * How audio is played. The app has one player, which streams or plays local files through AudioService.
 */
public enum PlayerType {
    STREAM
}

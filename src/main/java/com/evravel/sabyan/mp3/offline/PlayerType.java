package com.evravel.sabyan.mp3.offline;

/**
 * How the audio is played. Remote tracks are streamed.
 */
public enum PlayerType {
    STREAM
}

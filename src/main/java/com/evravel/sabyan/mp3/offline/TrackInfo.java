package com.evravel.sabyan.mp3.offline;

/**
 * The tags read from an audio file. A tag the file doesn't carry is null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}

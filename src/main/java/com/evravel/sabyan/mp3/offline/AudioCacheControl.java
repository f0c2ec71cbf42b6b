package com.evravel.sabyan.mp3.offline;

/**
 * The audio cache as the screens hold it. Items are keyed by the URI of their track.
 * <p/>
 * Implemented by {@link AudioCacheService}.
 */
public interface AudioCacheControl {
}

/*
 * Copies the item's title and description and the received artist, album and year into the owner's
 * track info fields, then refreshes the view and shows dialog 2 in place of dialog 3.
 */
package com.evravel.sabyan.mp3.offline;

/**
 * Fills in the track info dialog of the owning {@link Audio617693} once the
 * {@link TrackInfo} of an item has been received.
 */
final class TrackInfoCallback implements InfoCallback {
    final Audio617693 owner;
    final AudioItem item;

    TrackInfoCallback(Audio617693 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio617693.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only once every field is assigned, so it sees the final values before the view is
        // updated.
        Audio617693.replaceNullTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Audio617693.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}

/*
 * Fills the owner's track info fields from the item alone, with every other field empty, then
 * shows dialog 2 in place of dialog 3.
 */
package com.evravel.sabyan.mp3.offline;

final class TrackInfoRunnable implements Runnable {
    final Audio617693 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio617693 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio617693.clearTrackInfo(owner);
        // Called before the fields below are set, so it sees the state just after clearTrackInfo.
        Audio617693.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio617693.replaceNullTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

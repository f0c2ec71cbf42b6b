package com.evravel.sabyan.mp3.offline;

/**
 * Passes the results of a {@link StreamMetadataTask} back to the owning
 * {@link Audio617693}, for the sake of updating the UI.
 */
final class TrackDetailsListener implements StreamMetadataTask.DetailsListener {
    final Audio617693 owner;
    final AudioItem item;

    TrackDetailsListener(Audio617693 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDetails(ShoutcastStatus shoutcastStatus) {
        // Stream details go to the owner's static helper together with the item the task was
        // started for.
        Audio617693.showTrackInfo(owner, item, shoutcastStatus);
    }

    @Override
    public final void onResult(String html, int shoutcastResultType) {
        // only RESULT_NO_STATUS and RESULT_UNREACHABLE keep the returned text
        if (shoutcastResultType == StreamMetadataTask.RESULT_NO_STATUS
                || shoutcastResultType == StreamMetadataTask.RESULT_UNREACHABLE) {
            // Other result types leave lastBadHtml as it was, so it holds the text of the latest
            // RESULT_NO_STATUS or RESULT_UNREACHABLE result.
            owner.lastBadHtml = html;
        }
    }
}

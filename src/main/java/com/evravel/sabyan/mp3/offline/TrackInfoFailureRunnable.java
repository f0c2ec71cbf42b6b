/*
 * Removes dialog 3 from the owner, then shows the unable_to_get_track_info string as a long toast.
 */
package com.evravel.sabyan.mp3.offline;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio617693 owner;

    TrackInfoFailureRunnable(Audio617693 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}

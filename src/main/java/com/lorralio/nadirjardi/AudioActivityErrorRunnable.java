/*
 * Dismisses dialog 3 of the Audio573358 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.lorralio.nadirjardi;

import android.widget.Toast;

final class AudioActivityErrorRunnable implements Runnable {
    final Audio573358 audio;

    AudioActivityErrorRunnable(Audio573358 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

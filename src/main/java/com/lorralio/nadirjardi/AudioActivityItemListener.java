/*
 * Passes ItemLoader callbacks for one audio item to the activity. A loaded item goes to
 * Audio573358.readTrackInfo with that item; status codes -3 and -1 store the message in
 * statusMessage, and any other code is ignored.
 */
package com.lorralio.nadirjardi;

final class AudioActivityItemListener implements ItemLoader.Listener {
    final Audio573358 audio;
    final AudioItem item;

    AudioActivityItemListener(Audio573358 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
	public final void onItemLoaded(LoadedItem loadedItem) {
        Audio573358.readTrackInfo(this.audio, this.item, loadedItem);
    }

    @Override
	public final void onItemStatus(String message, int status) {
        switch (status) {
            case -3:
            case -1:
                this.audio.statusMessage = message;
                return;
        }
    }
}

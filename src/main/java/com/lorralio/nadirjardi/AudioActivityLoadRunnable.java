/*
 * Shows track info built from the item alone. After dismissing dialog 3 and ending the item load,
 * it removes the old info dialog and sets title and description from the item. Artist, album, year
 * and comment are left blank, and it then builds the text and shows dialog 2.
 */
package com.lorralio.nadirjardi;

final class AudioActivityLoadRunnable implements Runnable {
    final Audio573358 audio;
    final AudioItem item;

    AudioActivityLoadRunnable(Audio573358 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(3);
        Audio573358.endItemLoad(this.audio);
        Audio573358.removeTrackInfoDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio573358.buildTrackInfoText(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}

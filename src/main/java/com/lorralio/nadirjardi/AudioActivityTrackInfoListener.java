/*
 * Fills the activity's track info from one item and its TrackInfo, then shows it. It dismisses
 * dialog 3 and ends the item load. Title and description come from the item, and artist, album and
 * year come from the TrackInfo; a null TrackInfo leaves those blank, so dialog 2 still opens. The
 * old info dialog is removed only after the text is built.
 */
package com.lorralio.nadirjardi;

final class AudioActivityTrackInfoListener implements TrackInfoListener {
    final Audio573358 audio;
    final AudioItem item;

    AudioActivityTrackInfoListener(Audio573358 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio573358.endItemLoad(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio573358.buildTrackInfoText(this.audio);
        this.audio.showTrackInfo = true;
        Audio573358.removeTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}

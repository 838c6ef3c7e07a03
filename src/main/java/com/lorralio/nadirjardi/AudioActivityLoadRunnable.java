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
        Audio573358.access$5300(this.audio);
        Audio573358.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio573358.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}

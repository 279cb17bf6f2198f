package net.mivorio.dev260045.app795559;

final class Radio231936Closure16 implements TrackInfoCallback {
    final Radio231936 radio;
    final AudioItem item;

    Radio231936Closure16(Radio231936 radio231936, AudioItem audioItem) {
        this.radio = radio231936;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio231936.access$5300(this.radio);
        this.radio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.artist;
            this.radio.infoAlbum = trackInfo.album;
            this.radio.infoYear = trackInfo.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoComment = "";
        this.radio.infoDescription = this.item.description;
        Radio231936.access$5000(this.radio);
        this.radio.infoReady = true;
        Radio231936.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}

package net.mivorio.dev260045.app795559;

final class Radio231929Closure16 implements TrackInfoCallback {

    final Radio231929 radio;
    final AudioItem     item;

    Radio231929Closure16(Radio231929 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio231929.access$5300(radio);
        radio.displayedItem = item.id;
        if (trackInfo != null) {
            radio.itemTitle = trackInfo.title;
            radio.itemSubtitle = trackInfo.subtitle;
            radio.imageUrl = trackInfo.imageUrl;
        } else {
            radio.itemTitle = "";
            radio.itemSubtitle = "";
            radio.imageUrl = "";
        }
        radio.streamTitle = "";
        radio.streamUrl = item.url;
        Radio231929.access$5000(radio);
        radio.showingTrackDialog = true;
        Radio231929.access$5500(radio);
        radio.showDialog(2);
    }

}

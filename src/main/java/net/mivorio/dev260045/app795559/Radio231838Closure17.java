package net.mivorio.dev260045.app795559;

final class Radio231838Closure17 implements Runnable {
    final Radio231838 owner;
    final AudioItem item;

    Radio231838Closure17(Radio231838 activity, AudioItem item2) {
        this.owner = activity;
        this.item = item2;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio231838.access$5300(this.owner);
        Radio231838.access$5500(this.owner);
        this.owner.infoName = this.item.name;
        this.owner.infoArtist = "";
        this.owner.infoTitle = "";
        this.owner.infoAlbum = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Radio231838.access$5000(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}

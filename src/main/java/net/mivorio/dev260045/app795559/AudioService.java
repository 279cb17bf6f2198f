package net.mivorio.dev260045.app795559;

// Placeholder until the playback family lands; replaced whole by the real AudioService.
public class AudioService extends android.app.Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
    public android.os.IBinder onBind(android.content.Intent i) { return null; }
}

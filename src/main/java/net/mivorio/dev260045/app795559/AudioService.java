/*
 * Plays one playlist at a time through a single MediaPlayer. Screens bind to hand over their
 * Playlist and send action intents through onStartCommand; the service copies each PlaybackState
 * into the playlist and reports changes as local broadcasts. A PLAY for a playlist it doesn't hold
 * is parked in pendingPlaylistId/pendingIndex until onPlaylistLoaded posts that playlist onto the
 * main thread. Every track start goes through startItem, which replaces the player, takes audio
 * focus and prepares asynchronously; onPrepared starts playback only if the state is still
 * Preparing.
 */
package net.mivorio.dev260045.app795559;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one player of the app: the station screens bind to it, hand it their playlist and start it with
 * PLAY/PAUSE/STOP/NEXT/PREVIOUS intents. It plays through MediaPlayer and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player states sent with STATE_CHANGED. */
    public enum PlaybackState {
        /**
         * Preparing means a start is waiting for onPrepared; Paused can also be reached from
         * Preparing before preparation ends.
         */
        Stopped, Preparing, Playing, Paused
    }

    private static final String P = "net.mivorio.dev260045.app795559.";
    private static final String ACTION_START = P + "audio.action.START";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Same id as the cache services' notification channel, so the player and cache notifications
     * share one channel.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hook; set in onCreate, cleared in onDestroy. */
    private static volatile AudioService running;

    /**
     * Set from START and PLAY intents, keeping its old value when the extra is absent, and sent in
     * every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * The item the current player was opened for; play() compares it with the playlist's current
     * item to choose between opening a new player and resuming.
     */
    private AudioItem playerItem;
    /**
     * True only after onPrepared for the current player; positions, seeks and resuming a paused
     * track depend on it.
     */
    private boolean prepared;
    /**
     * True only for items opened by plain uri (neither asset nor "file:"), and reset whenever the
     * player is released.
     */
    private boolean streaming;
    private boolean cachingEnabled;
    /**
     * The playlist a deferred PLAY waits for; null when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * -1 keeps the playlist's current index when the pending PLAY runs.
     */
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Both permanent and transient loss pause; losses that only ask to lower the volume
            // are ignored, and regaining focus does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };

    /**
     * Called by the playlist managers after a fresh load: plays a pending PLAY that waited for this playlist.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        // Read once into a local so onDestroy clearing it on another thread can't null it between
        // the check and the use.
        final AudioService service = running;
        if (service == null || p == null) {
            return;
        }
        // Posted so playPending runs on the main thread, the same thread that handles the
        // service's intents.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playPending(p);
            }
        });
    }

    /**
     * Called by the playlist managers after an expansion; the screen hands the expanded playlist over itself.
     */
    public static void onPlaylistExpanded(Playlist p) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so posted work runs on the main thread whichever thread calls
        // onPlaylistLoaded.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, after the handler exists, because onPlaylistLoaded uses service.handler.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so no new pending playlist is posted to a service being torn down.
        running = null;
        releasePlayer();
        // releasePlayer leaves the state as it was, so listeners still get a final Stopped unless
        // it is already Stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are ignored; START_NOT_STICKY means a killed service is not
        // recreated to wait for intents.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // START only records the player type and changes no playback.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // changeTrack restarts playback only when not Stopped, so NEXT or PREVIOUS while
                // stopped just moves the index and broadcasts it.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the screen's playlist; a playlist with another id stops what is playing.
     */
    public void setPlaylist(Playlist p) {
        // Halting first keeps the old player from playing on under a different playlist; the new
        // one then takes the Stopped state.
        if (playlist != null && !playlist.isSameAs(p)) {
            halt();
        }
        playlist = p;
        if (p != null) {
            // The new playlist takes the current state so screens reading it see the same state as
            // the service.
            p.playbackState = state;
        }
    }

    public void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    /** The player position in ms while a track is playing or paused, else -1. */
    public int getPosition() {
        // -1 also while Preparing or Stopped, because the position is only read from a prepared
        // player with a track.
        if (player != null && prepared && hasTrack()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return item.title == null || item.title.isEmpty() ? item.uri : item.title;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        if (player != null) {
            // Applied to the live player at once; startItem sets looping again for each new
            // player.
            player.setLooping(mode == Playlist.RepeatMode.ONE_TRACK);
        }
    }

    public Playlist.OrderMode getOrderMode() {
        return playlist != null ? playlist.orderMode : Playlist.OrderMode.SEQUENTIAL;
    }

    /** Puts the current track back to its start; it does not stop. */
    public void resetPlayback() {
        if (player != null && prepared) {
            // Seeking leaves a paused track paused; POSITION_CHANGED with 0 lets screens move
            // their position display.
            player.seekTo(0);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marked even when the state has left Preparing, so a later PLAY can start the player at
        // once in play().
        prepared = true;
        // Example: PLAY then PAUSE before preparation ends gives Paused, so this only marks
        // prepared; the next PLAY finds the same item, Paused and prepared, and calls start().
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
            sendNowPlayingText();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK the player loops and does not reach here; when advance returns false the
        // service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            sendTrackChanged();
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
        return true;
    }

    private void handlePlay(Intent intent) {
        // -1 when the intent has no index, so play() keeps the current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY for another playlist, or before any playlist is held, waits for onPlaylistLoaded;
        // a later PLAY replaces the waiting one.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Wait for the playlist manager to load that playlist, then play (onPlaylistLoaded).
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Asks the playlist manager to load the playlist; with no load intent the
                    // request still waits for a load started elsewhere.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so this PLAY is lost.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    private void playPending(Playlist p) {
        // Loads of other playlists leave the pending request in place.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            pendingPlaylistId = null;
            // setPlaylist runs before play so any other playlist's player is halted first.
            setPlaylist(p);
            play(pendingIndex);
        }
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Index 2 selects track 2 and broadcasts TRACK_CHANGED; -1 with no current track starts at
        // 0 without a broadcast.
        if (index >= 0) {
            playlist.setCurrentIndex(index);
            sendTrackChanged();
        } else if (playlist.getCurrentIndex() < 0) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // equals compares every field, so the same uri with changed metadata opens a new player;
        // the same item while Playing or Preparing is left alone.
        if (!item.equals(playerItem)) {
            startItem(item);
        } else if (state == PlaybackState.Paused) {
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused before preparation ended: going back to Preparing lets onPrepared start
                // playback.
                setState(PlaybackState.Preparing);
            }
        }
    }

    private void pause() {
        // No-op when Stopped or Paused; from Preparing only the state changes and the player keeps
        // preparing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            // stopSelf ends the started state only; clients still bound keep the service alive.
            halt();
            stopSelf();
            sendNowPlayingText();
        }
    }

    /** After NEXT or PREVIOUS: plays the new current item unless the service is idle. */
    private void changeTrack() {
        // TRACK_CHANGED is sent even when stopped, so screens follow the new index.
        sendTrackChanged();
        if (state != PlaybackState.Stopped) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
                startItem(item);
            }
        }
    }

    private void startItem(AudioItem item) {
        // Each item gets a fresh MediaPlayer; releasing the old one also gives up audio focus,
        // which is requested again below.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setLooping(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK);
        playerItem = item;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist folder: folder "music" with uri "a.mp3"
                // opens "music/a.mp3", and an empty folder uses the uri as it is.
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                fd.close();
            } else if (item.uri.startsWith("file:")) {
                player.setDataSource(Uri.parse(item.uri).getPath());
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException e) {
            // fail releases the new player and sends Stopped and ERROR; focus is requested only
            // once opening succeeded.
            fail("Unable to open " + item.uri + ": " + e.getMessage());
            return;
        }
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Set before prepareAsync because onPrepared starts playback only while the state is
        // Preparing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            audioManager.abandonAudioFocus(focusListener);
        }
        // Clearing it makes the next play() of the same item open a new player.
        playerItem = null;
        prepared = false;
        streaming = false;
    }

    /** Releases the player and goes to Stopped. */
    private void halt() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail(String message) {
        releasePlayer();
        // Sets Stopped and broadcasts it even when already stopped, then sends ERROR with the
        // message.
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            playlist.playbackState = s;
        }
        if (s == PlaybackState.Preparing || s == PlaybackState.Playing) {
            // Posting with the same id replaces the notification, so its title follows each track;
            // Paused keeps the notification but leaves the foreground, and Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(s == PlaybackState.Stopped);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        try {
            // The playlist id is the class name of the station screen that owns it.
            Intent open = new Intent(this, Class.forName(playlist.id));
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen forward instead
            // of stacking a new one.
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
            // replaced by the latest ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (ClassNotFoundException e) {
            // No screen to open: the notification just shows the title.
        }
        return builder.build();
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = newBroadcast("TRACK_CHANGED");
        // Callers invoke this only while a playlist is held, since the index is read from it.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // Every broadcast action is the prefix plus "broadcast." plus the event name, e.g.
        // "…broadcast.STATE_CHANGED", in the default category.
        Intent intent = new Intent(P + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}

/*
 * Runs playback as a service that is both started and bound. Start intents carry the actions,
 * which onStartCommand routes to the process methods, and bound callers use the public getters and
 * setters such as setPlaylist and setUseAudioCache. Each new track goes through playItem, which
 * resets or creates the player, resolves a data source (an asset path, a cache file or a URL) and
 * prepares it asynchronously. onPrepared then starts it, onCompletion advances the playlist, and
 * onError or a failed load stops everything. mState, mAudioFocus and the player together decide
 * whether audio actually sounds. Every state change is mirrored into the playlist and broadcast,
 * and titles read in the background apply only if their item is still current.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Playback service for the music screens. It plays the tracks of the playlist it is given, by
 * the intent actions below, keeps the playlist's current track and player state, posts the
 * now-playing notification and reports its state by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    static final String TAG = "AudioService";

    public static final String ACTION_PLAY = "org.syroren.trgazimustafakemalataturk.audio.action.PLAY";
    public static final String ACTION_PAUSE = "org.syroren.trgazimustafakemalataturk.audio.action.PAUSE";
    public static final String ACTION_SKIP = "org.syroren.trgazimustafakemalataturk.audio.action.SKIP";
    public static final String ACTION_STOP = "org.syroren.trgazimustafakemalataturk.audio.action.STOP";
    public static final String ACTION_REWIND = "org.syroren.trgazimustafakemalataturk.audio.action.REWIND";
    public static final String ACTION_URL = "org.syroren.trgazimustafakemalataturk.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "org.syroren.trgazimustafakemalataturk.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "org.syroren.trgazimustafakemalataturk.audio.action.PLAY_IF_PAUSED";
    public static final String ACTION_START = "org.syroren.trgazimustafakemalataturk.audio.action.START";

    public static final String BROADCAST_STATE_CHANGED = "org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "org.syroren.trgazimustafakemalataturk.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.syroren.trgazimustafakemalataturk.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "org.syroren.trgazimustafakemalataturk.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "org.syroren.trgazimustafakemalataturk.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX";
    public static final String EXTRA_SEEK_TO = "org.syroren.trgazimustafakemalataturk.extra.SEEK_TO";
    public static final String EXTRA_PLAYER_TYPE = "org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "org.syroren.trgazimustafakemalataturk.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "org.syroren.trgazimustafakemalataturk.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "org.syroren.trgazimustafakemalataturk.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "org.syroren.trgazimustafakemalataturk.extra.ERROR_MESSAGE";

    static final String NOTIFICATION_CHANNEL_ID = "playback";

    /** Volume while another app holds the focus and lets this one duck. */
    static final float DUCK_VOLUME = 0.1f;

    /** Past this position (ms) rewind restarts the track; before it, rewind goes to the previous track. */
    static final int REWIND_THRESHOLD = 3000;

    /** Delay (ms) before a Shoutcast stream's title is read. */
    static final long ICY_METADATA_DELAY = 1000;

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Created lazily by createMediaPlayerIfNeeded and set back to null by relaxResources.
     */
    MediaPlayerWrapper mPlayer = null;
    State mState = State.Stopped;
    /**
     * Starts without focus. tryToGetAudioFocus and the focus callbacks set it, and
     * giveUpAudioFocus resets it only when abandoning is granted.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper mAudioFocusHelper = null;

    private Playlist mPlaylist;
    private int mPlayerType;
    private boolean mUseAudioCache;

    /** The item loaded in the player, its data source, and whether that source is remote. */
    private AudioItem mCurrentItem;
    /**
     * processPlayRequest compares this with a freshly resolved source to tell whether the
     * requested item is already loaded.
     */
    private String mDataSource;
    private boolean mIsRemoteDataSource;

    private String mSongTitle = "";
    private String mNowPlayingText = "";

    /** Start position (ms) applied once the player is prepared, -1 for none. */
    private int mSeekTo = -1;

    private NotificationManager mNotificationManager;
    /**
     * A main-looper handler, so the delayed ICY starter runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mIcyMetadataTaskStarter;
    private CancellableTask mIcyMetadataTask;
    private CancellableTask mMediaMetadataTask;

    private AudioCacheService mAudioCacheService;
    private boolean mBoundToCache;
    /**
     * Fills mAudioCacheService once binding completes; until then getDataSource falls back to the
     * item's own URL.
     */
    private final ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioCacheService = (AudioCacheService) ((LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAudioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * A null intent, START and unknown actions do nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        // Not sticky: if the process is killed, the system does not recreate the service just to
        // deliver a null intent.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the delayed starter and both title tasks before releasing the player and focus,
        // as processStopRequest does, and then drops the cache binding if one was made.
        removeIcyMetadataTaskStarter();
        cancelIcyMetadataTask();
        cancelMediaMetadataTask();
        relaxResources();
        giveUpAudioFocus();
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
        }
        super.onDestroy();
    }

    /**
     * A single fixed id shared by startForeground, notify and cancel, so all three address the
     * same notification.
     */
    int getNotificationId() {
        return 1;
    }

    /**
     * Plays the playlist's track at TRACK_INDEX; -1 means the current track, or the first in play
     * order. If that track is already loaded, a paused one resumes and a playing one goes on.
     */
    void processPlayRequest(Intent intent) {
        // The player type is recorded even when no playlist is set yet, so later state broadcasts
        // carry it.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            setPlayerType(intent.getIntExtra(EXTRA_PLAYER_TYPE, 0));
        }

        if (mPlaylist == null) {
            return;
        }

        // Example: with no TRACK_INDEX and no current track (-1), the playlist advances manually
        // and its new current track is used; if it cannot advance, -1 goes on to getItem.
        int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (track == -1) {
            track = mPlaylist.getCurrentTrack();
            if (track == -1 && mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL)) {
                track = mPlaylist.getCurrentTrack();
            }
        }

        AudioItem item = mPlaylist.getItem(track);
        if (item == null) {
            return;
        }

        // Set before playing, so the playlist's current track matches what gets loaded.
        mPlaylist.setCurrentTrack(track);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Asks for focus before starting; if it is refused, configAndStartMediaPlayer keeps the
        // player silent.
        tryToGetAudioFocus();

        // With a live player and the same source, only the item and position change. A Preparing
        // player is left to onPrepared, and a Playing one continues.
        if (isAlive() && getDataSource(item).equals(mDataSource)) {
            mCurrentItem = item;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (mState == State.Paused) {
                // The state is set first, so the notification built next is ongoing and posted in
                // the foreground.
                setState(State.Playing);
                updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")", null);
                configAndStartMediaPlayer();
            }
        } else {
            playItem(item, seekTo);
        }
    }

    /**
     * With abandonFocus false (a pause-if-playing interruption) the audio focus is kept for the
     * play-if-paused that follows.
     */
    void processPauseRequest(boolean abandonFocus) {
        if (mState == State.Playing) {
            // The state still becomes Paused even when the wrapper refuses the pause.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                mPlayer.pause();
            }
            setState(State.Paused);
            updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_paused) + ")", null);
            if (abandonFocus) {
                giveUpAudioFocus();
            }
        }
    }

    void processPauseIfPlayingRequest() {
        if (mState == State.Playing) {
            processPauseRequest(false);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (mState == State.Paused) {
            processPlayRequest(intent);
        }
    }

    void processSkipRequest() {
        // When the playlist cannot advance, nothing changes and the current track plays on.
        if (mPlaylist != null && mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL)) {
            tryToGetAudioFocus();
            playItem(mPlaylist.getCurrentItem(), -1);
        }
    }

    /**
     * Restarts the track once past REWIND_THRESHOLD, otherwise plays the previous track.
     */
    void processRewindRequest() {
        // Example: at 5000 ms the track restarts from 0; at 2000 ms, or at -1 with no live player,
        // the previous track plays.
        if (getCurrentPosition() > REWIND_THRESHOLD) {
            seekTo(0);
        } else if (mPlaylist != null && mPlaylist.size() > 0) {
            mPlaylist.goToPreviousTrack();
            tryToGetAudioFocus();
            playItem(mPlaylist.getCurrentItem(), -1);
        }
    }

    /**
     * A player exists in every state but Stopped, and also after a track failed to load.
     */
    void processStopRequest() {
        // A second stop does nothing, because the first one leaves no player.
        if (mPlayer != null) {
            removeIcyMetadataTaskStarter();
            cancelIcyMetadataTask();
            cancelMediaMetadataTask();
            relaxResources();
            giveUpAudioFocus();
            // Clearing the data source sends the next play request through playItem instead of
            // resuming.
            mCurrentItem = null;
            mDataSource = null;
            mIsRemoteDataSource = false;
            setState(State.Stopped);
            // stopSelf ends the started service; a client still bound keeps it alive.
            stopSelf();
        }
    }

    /**
     * Plays the stream whose URL is the intent's data.
     */
    void processUrlRequest(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            tryToGetAudioFocus();
            // The URL becomes a one-off untitled item outside the playlist, so the URL itself is
            // shown as the song title.
            playItem(new AudioItem(uri.toString(), "", "", AudioItem.TrackType.URL), -1);
        }
    }

    /**
     * Loads the item into a fresh or reset player and prepares it; onPrepared starts it.
     */
    private void playItem(AudioItem item, int seekTo) {
        // Pending title reads for the previous item are dropped before it is replaced.
        removeIcyMetadataTaskStarter();
        cancelIcyMetadataTask();
        cancelMediaMetadataTask();
        createMediaPlayerIfNeeded();

        mCurrentItem = item;
        mDataSource = getDataSource(item);
        // Remote only when the resolved source is still the item's own URL; a cache path for a
        // streamed item counts as local.
        mIsRemoteDataSource = item.isStreaming() && mDataSource.equals(item.getFile());
        // Example: an item with an empty title and the file "song.mp3" shows "song.mp3" until a
        // title tag is read.
        mSongTitle = (item.getTitle().length() > 0) ? item.getTitle() : item.getFile();
        mSeekTo = seekTo;

        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isAsset()) {
                // Assets are opened as a descriptor with an offset and a length because they sit
                // inside the app package; the descriptor is closed once the player has been given
                // it.
                AssetFileDescriptor afd = getAssets().openFd(mDataSource);
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mPlayer.setDataSource(mDataSource);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to play " + mDataSource, e);
            String message = getString(R.string.audio_error_playing, mSongTitle);
            processStopRequest();
            sendError(message);
            return;
        }

        setNowPlayingText(mSongTitle);
        // While Preparing, a seekTo call is stored in mSeekTo until the player starts.
        setState(State.Preparing);
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        updateNotification(mSongTitle + " (" + getString(R.string.audio_notification_loading) + ")", null);
        // Asynchronous: onPrepared or onError follows, and no audio plays before then.
        mPlayer.prepareAsync();
    }

    /**
     * Assets are named by folder and file; a streamed item may come from the audio cache.
     */
    private String getDataSource(AudioItem item) {
        if (item.isAsset()) {
            // Example: the folder "music" and the file "a.mp3" give "music/a.mp3"; with no
            // playlist or an empty folder, the file name is used as it is.
            String folder = (mPlaylist != null) ? mPlaylist.getFolder() : "";
            return (folder.length() > 0) ? folder + "/" + item.getFile() : item.getFile();
        }
        // Shoutcast streams never use the cache. Other streamed URLs use the cache service's
        // getNearestFilePath, but only while the cache is enabled and bound.
        if (mUseAudioCache && mAudioCacheService != null && item.isStreaming() && !item.isShoutcast()) {
            return mAudioCacheService.getNearestFilePath(item.getFile());
        }
        return item.getFile();
    }

    private void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayerWrapper();
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        } else {
            // A reused player is reset so it accepts a new data source.
            mPlayer.reset();
        }
    }

    /**
     * Takes the service out of the foreground, removes the notification and releases the player.
     */
    private void relaxResources() {
        // Passing true also removes the foreground notification; the explicit cancel covers the
        // plain notification posted while paused.
        stopForeground(true);
        mNotificationManager.cancel(getNotificationId());
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")", null);
        configAndStartMediaPlayer();

        // Shoutcast titles come from the stream's ICY block after a delay. Other items read their
        // file's title tag at once, and only when they have no title.
        if (mCurrentItem.isShoutcast()) {
            registerIcyMetadataTaskStarter(mDataSource, ICY_METADATA_DELAY);
        } else {
            setCurrentItemTitleFromMediaMetadata();
        }
    }

    /**
     * Starts or resumes the player as the audio focus allows: without focus it stays paused (the
     * state stays Playing, so it resumes when the focus comes back); with a duckable loss it
     * plays quietly. A pending start position is applied first.
     */
    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            return;
        }

        // Example: a can-duck loss gives 0.1 on both channels, and full focus gives 1.0, which
        // restores the volume after a duck.
        float volume = (mAudioFocus == AudioFocus.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
        mPlayer.setVolume(volume, volume);

        // The pending seek is cleared only once applied, so it survives to a later start if the
        // wrapper cannot seek yet.
        if (mSeekTo >= 0 && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
            mPlayer.seekTo(mSeekTo);
            mSeekTo = -1;
        }

        if (!mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    /**
     * At the end of a track the playlist moves on by its playback, repeat and shuffle modes, or
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; false ends playback and
        // stops the service.
        if (mPlaylist != null && mPlaylist.advanceToNextTrack(Playlist.AdvanceType.AUTOMATIC)) {
            playItem(mPlaylist.getCurrentItem(), -1);
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e(TAG, "MediaPlayer error " + what + ", " + extra + " for " + mDataSource);
        String message = getString(R.string.audio_error_playing, getSongTitle());
        processStopRequest();
        sendError(message);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    void tryToGetAudioFocus() {
        // Skips the request when focus is already held; a refused request leaves the previous
        // value.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    private void giveUpAudioFocus() {
        // The focus state drops only if abandoning is granted, so a refused abandon keeps Focused.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
        // Only the Playing state resumes, so regaining focus does not override a pause the user
        // chose.
        if (mState == State.Playing) {
            configAndStartMediaPlayer();
        }
    }

    void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
        // Only a player that is sounding is reconfigured: it pauses on a no-duck loss or plays
        // quietly on a duck.
        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * Keeps the playlist's player state in step and tells the screens.
     */
    void setState(State state) {
        mState = state;
        if (mPlaylist != null) {
            mPlaylist.setPlayerState(state);
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state is sent by its enum name, e.g. "Paused", which receivers can turn back with
        // State.valueOf.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        mNowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Posts the now-playing notification: in the foreground while playing or preparing, as a
     * plain notification while paused. It opens the playlist's screen and has a stop action.
     */
    void updateNotification(String text, Bitmap largeIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.playback_notification_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(mState != State.Paused)
                .addAction(0, getString(R.string.audio_notification_stop),
                        PendingIntent.getService(this, 0, new Intent(getStopAction(), null, this, getClass()),
                                PendingIntent.FLAG_UPDATE_CURRENT));

        // Without an activity class name the notification has no tap action.
        if (mPlaylist != null && mPlaylist.getActivityClassName().length() > 0) {
            Intent intent = new Intent().setClassName(this, mPlaylist.getActivityClassName());
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        Notification notification = builder.build();
        // Paused leaves the foreground but keeps the notification under the same id; any other
        // state puts the service in the foreground with it.
        if (mState == State.Paused) {
            stopForeground(false);
            mNotificationManager.notify(getNotificationId(), notification);
        } else {
            startForeground(getNotificationId(), notification);
        }
    }

    public State getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == State.Playing;
    }

    public boolean isPaused() {
        return mState == State.Paused;
    }

    public boolean isStopped() {
        return mState == State.Stopped;
    }

    /**
     * A player holds a track, so position and duration mean something.
     */
    public boolean isAlive() {
        // Neither a missing player nor a Stopped state with a leftover player counts as alive.
        return mPlayer != null && (mState == State.Preparing || mState == State.Playing || mState == State.Paused);
    }

    public boolean isRemoteDataSource() {
        return mIsRemoteDataSource;
    }

    public Playlist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Only stores the playlist; playback goes on with the loaded item.
     */
    public void setPlaylist(Playlist playlist) {
        mPlaylist = playlist;
    }

    public void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    int getPlayerType() {
        return mPlayerType;
    }

    /**
     * While set, streamed items are played from the audio cache when downloaded there.
     */
    public void setUseAudioCache(boolean useAudioCache) {
        mUseAudioCache = useAudioCache;
        // mBoundToCache holds bindService's result, so a bind that failed is not unbound later.
        if (useAudioCache && !mBoundToCache) {
            mBoundToCache = bindService(new Intent(this, AudioCacheService.class), mAudioCacheConnection, BIND_AUTO_CREATE);
        } else if (!useAudioCache && mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            // Cleared here because onServiceDisconnected is not called for an explicit unbind.
            mAudioCacheService = null;
        }
    }

    public AudioItem getCurrentItem() {
        return mCurrentItem;
    }

    public String getNowPlayingText() {
        return mNowPlayingText;
    }

    String getSongTitle() {
        return mSongTitle;
    }

    /**
     * Position in ms, -1 when there is none.
     */
    public int getCurrentPosition() {
        // Example: while Stopped, or when the wrapper rejects the query, rewind sees -1 and moves
        // to the previous track.
        return (isAlive() && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) ? mPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration in ms, -1 when unknown.
     */
    public int getDuration() {
        return (isAlive() && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_DURATION)) ? mPlayer.getDuration() : -1;
    }

    /**
     * While preparing, the position is kept and applied at the start.
     */
    public void seekTo(int msec) {
        // Only a successful seek is broadcast. A seek during Preparing is stored silently, and in
        // any other state it is dropped.
        if (mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
            mPlayer.seekTo(msec);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            sendBroadcast(intent);
        } else if (mState == State.Preparing) {
            mSeekTo = msec;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (mPlaylist != null) ? mPlaylist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (mPlaylist != null) ? mPlaylist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getUrlAction() {
        return ACTION_URL;
    }

    /**
     * Reads the stream title of a Shoutcast stream once.
     */
    protected void startIcyMetadataTask(String url) {
        // Only one ICY read runs at a time; starting a new one cancels the old one.
        cancelIcyMetadataTask();
        IcyMetadataTask task = new IcyMetadataTask();
        mIcyMetadataTask = task;
        task.execute(url);
    }

    protected void cancelIcyMetadataTask() {
        if (mIcyMetadataTask != null) {
            mIcyMetadataTask.cancel(true);
            mIcyMetadataTask = null;
        }
    }

    /**
     * Starts the ICY title read after the given delay (ms), once the stream has started.
     */
    protected void registerIcyMetadataTaskStarter(final String url, long duration) {
        removeIcyMetadataTaskStarter();
        mIcyMetadataTaskStarter = new Runnable() {
            @Override
            public void run() {
                // Cleared before starting, so removeIcyMetadataTaskStarter does not try to remove
                // a callback that has already run.
                mIcyMetadataTaskStarter = null;
                startIcyMetadataTask(url);
            }
        };
        // The runnable is kept in a field so a track change or a stop can remove it before it
        // fires.
        mHandler.postDelayed(mIcyMetadataTaskStarter, duration);
    }

    protected void removeIcyMetadataTaskStarter() {
        if (mIcyMetadataTaskStarter != null) {
            mHandler.removeCallbacks(mIcyMetadataTaskStarter);
            mIcyMetadataTaskStarter = null;
        }
    }

    /**
     * An item without a title takes the title tag of its file.
     */
    protected void setCurrentItemTitleFromMediaMetadata() {
        cancelMediaMetadataTask();
        // Items that already have a title skip the read. The task keeps its item so onTitleRead
        // can ignore a stale result.
        if (mCurrentItem != null && mCurrentItem.getTitle().length() == 0) {
            MediaMetadataTitleTask task = new MediaMetadataTitleTask(mCurrentItem);
            mMediaMetadataTask = task;
            task.execute(mDataSource);
        }
    }

    protected void cancelMediaMetadataTask() {
        if (mMediaMetadataTask != null) {
            mMediaMetadataTask.cancel(true);
            mMediaMetadataTask = null;
        }
    }

    /**
     * A title read for the item still playing becomes the song title and the now-playing text.
     */
    private void onTitleRead(AudioItem item, String title) {
        // The identity comparison drops a result for an item that has been replaced, even by an
        // equal one.
        if (title != null && title.length() > 0 && item == mCurrentItem) {
            mSongTitle = title;
            setNowPlayingText(title);
            // While paused or preparing, the notification keeps its text and only the now-playing
            // text changes.
            if (mState == State.Playing) {
                updateNotification(title + " (" + getString(R.string.audio_notification_playing) + ")", null);
            }
        }
    }

    /**
     * Reads the title tag of an asset or a remote file.
     */
    private class MediaMetadataTitleTask extends AsyncTask<String, Void, String> implements CancellableTask {

        private final AudioItem mItem;

        MediaMetadataTitleTask(AudioItem item) {
            mItem = item;
        }

        @Override
        protected String doInBackground(String... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Assets are read through a descriptor as in playItem. A remote original URL uses
                // the overload that takes headers, and a cache path uses the plain one.
                if (mItem.isAsset()) {
                    AssetFileDescriptor afd = getAssets().openFd(sources[0]);
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else if (mItem.isStreaming() && sources[0].equals(mItem.getFile())) {
                    retriever.setDataSource(sources[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(sources[0]);
                }
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                retriever.release();
                return title;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No metadata for " + sources[0], e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String title) {
            // The field is cleared first, so a later cancel does not touch a finished task.
            mMediaMetadataTask = null;
            onTitleRead(mItem, title);
        }
    }

    /**
     * Reads the first ICY metadata block of a Shoutcast stream and takes its StreamTitle.
     */
    private class IcyMetadataTask extends AsyncTask<String, Void, String> implements CancellableTask {

        /**
         * Captured at construction, on the main thread just before execute, so the result is
         * matched to the item playing then.
         */
        private final AudioItem mItem = mCurrentItem;

        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Requests ICY metadata; without a positive icy-metaint header there is no block
                // to read and so no title.
                connection.setRequestProperty("Icy-MetaData", "1");
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt <= 0) {
                    return null;
                }

                DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                // Skips the first metaInt audio bytes; the next byte gives the block length in
                // 16-byte units. Example: a length byte of 2 means a 32-byte block, and 0 gives an
                // empty block and so no title.
                in.readFully(new byte[metaInt]);
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);

                // Example: a block holding StreamTitle='Song';StreamUrl=''; yields Song, while a
                // title without the closing quote and semicolon yields null.
                String text = new String(metadata, "UTF-8");
                int start = text.indexOf("StreamTitle='");
                if (start == -1) {
                    return null;
                }
                start += "StreamTitle='".length();
                int end = text.indexOf("';", start);
                return (end != -1) ? text.substring(start, end) : null;
            } catch (IOException e) {
                Log.w(TAG, "No ICY metadata for " + urls[0], e);
                return null;
            } finally {
                // Runs on every path, including the early returns and failures.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String title) {
            mIcyMetadataTask = null;
            onTitleRead(mItem, title);
        }
    }
}

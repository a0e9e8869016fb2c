/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService. onCreate
 * either builds the playlist straight from resource arrays or, when those arrays hold expandable
 * items, asks Audio272713_PlaylistManager to load or expand it and waits for its broadcast.
 * onStart binds the service and registers broadcast receivers, and onServiceConnected reconciles
 * the activity's playlist with the service's and may autoplay track 0. Shuffle and repeat choices
 * live in shared preferences and are pushed to both playlists. Row context menus lead to ringtone
 * setting, sharing, a track info dialog and cache actions, and onStop saves, unbinds and
 * unregisters.
 */
package org.syroren.trgazimustafakemalataturk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Implements both adapter callback pairs, so either AudioAdapter or PodcastAdapter can report row
 * clicks and context-menu requests by list position. The playback state that counts lives in
 * mService, and the UI fields below mirror it. Many methods first check isSamePlaylist, so the
 * controls reflect the service only while it is playing this activity's playlist.
 */
public class Audio272713 extends AndromoActivity implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {
    private static final String TAG = "AudioActivity";
    /**
     * Index of this screen in the activity_000_classes array. onCreate looks it up once while it
     * is still -1, and the share builders use it to pick a fallback title.
     */
    int mActivityIndex = -1;

    protected RecyclerView mRecyclerView;
    /**
     * Kept so saveListPositionToPrefs can read the first fully visible row and
     * setListPositionFromPrefs can scroll back to it.
     */
    protected LinearLayoutManager mLayoutManager;

    private static final String ACTIVITY_TYPE = "Audio";


    /**
     * Sent to the service with every bind and play request, both as the PLAYER_TYPE extra and
     * through setPlayerType, so the service always gets the same value from this screen.
     */
    private static final int mPlayerType = 0;

    /**
     * getPreferences picks one of these two files by mode. Since isInAudioMode returns true,
     * shuffle and repeat settings go to AUDIO_PREFS_NAME.
     */
    public static final String AUDIO_PREFS_NAME = "org.syroren.trgazimustafakemalataturk.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.syroren.trgazimustafakemalataturk.SoundBoardActivity";
    /**
     * Keys under which the PlaylistMode and RepeatMode enum names are stored; the readers convert
     * them back with valueOf.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";
    /**
     * Maximum age passed to the playlist manager when loading the saved playlist: one day,
     * 86,400,000 ms. onCreate passes 0 instead while track info is being shown or fetched.
     */
    static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final int DIALOG_LOADING = 0x01;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 0x02;
    private static final int DIALOG_GETTING_TRACK_INFO = 0x03;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Each value is both the runtime-permission request code and the value stored in
     * mPermissionRequestType, so onRequestPermissionsResult can map the code straight back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Pending ringtone request, kept across the settings and permission round trips. A -1 in
     * either field means nothing is pending, and every outcome path resets both fields.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;

    /**
     * Shown as the elapsed time whenever the service reports no position (-1) or playback is
     * reset.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * Used as the group id of context-menu entries. createContextMenu puts the row position in the
     * item id, and onContextItemSelected switches on the group and reads the position back from
     * the item id.
     */
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_CONTEXT_MENU_STREAM = 14;
    private static final int ID_CONTEXT_MENU_PLAY = 15;
    private static final int ID_CONTEXT_MENU_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_STOP = 17;
    private static final int ID_CONTEXT_MENU_REWIND = 18;
    private static final int ID_CONTEXT_MENU_DELETE = 19;

    /**
     * Static switch that gates the download entries in the podcast-mode context menu.
     */
    private static boolean mDownloadEnabled = true;

    private static final String PLAYLIST = "PLAYLIST";
    private static final int EPISODE_ACTIVITY_RESULT = 1;

    /**
     * Playlist shown by the list. It is replaced whenever the playlist manager broadcasts a loaded
     * or expanded playlist. In onServiceConnected it is swapped for the service's own instance
     * when both carry the same playlist id, so both sides then share one object.
     */
    private Playlist mPlaylist;
    /**
     * True when the track resource arrays contain items that need the playlist manager. It turns
     * on the refresh action, the manager round trips in onCreate and onRestart, and the save in
     * onStop. It survives recreation through saved state.
     */
    private boolean mPlaylistIsExpandable;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    /**
     * Set only on a fresh onCreate with no saved state, and cleared once the first-track autoplay
     * has been handled, so recreation never restarts playback.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Set when startProgress runs before the options menu has created mRefresh;
     * onCreateOptionsMenu then starts the progress once the item exists. Saved across recreation.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean mNeedRefreshAction;

    /**
     * One reused toast, so a new status message replaces the text of the toast on screen instead
     * of queueing behind it.
     */
    private Toast mToast = null;

    /**
     * Refresh menu item. Its action view is expanded to show progress while the playlist is
     * expanding and collapsed when done. It is null when the item was removed.
     */
    private MenuItem mRefresh;
    /**
     * Tint for enabled controls, and the dimmer tint for inactive shuffle and repeat indicators.
     * Both start as the literal 0xDFFFFFFF and are recomputed in setMediaControlColors.
     */
    private int mediaControlsColor = 0xDFFFFFFF;
    /**
     * Only assigned when onToolbarSwatchReady delivers a color other than -1.
     */
    private int mediaControlsBackgroundColor;
    private int mediaControlsColorDisabled = 0xDFFFFFFF;

    /**
     * Set by mConnection when the bind completes and cleared in onDestroy. It stays non-null after
     * onStop unbinds, so later checks such as isSamePlaylist still consult the old reference.
     */
    private AudioService mService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheService mAudioCacheService;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /**
     * mBound becomes true in onServiceConnected. mBinding is true from the bindService call until
     * unbindFromAudioService, so bindToAudioService issues at most one bind while a connection is
     * pending or live.
     */
    private boolean mBound = false;
    private boolean mBinding = false;
    private SeekBar mSeekBar;
    /**
     * Running metadata task for the track info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and set to null once its result is shown.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Latest cache refresh task; onStop cancels it.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;

    private AudioCache mAudioCache;
    /**
     * Same pairing as mBound and mBinding, for the AudioCacheService connection.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mOrientationChanging;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;

    /**
     * Track info dialog state. These fields are written when metadata arrives and read by
     * onPrepareDialog. All of them are saved and restored through the instance state bundle, so
     * the dialog shows the same text after recreation.
     */
    private boolean mShowingTrackInfo;
    private int mTrackInfoScrollY;
    private String mTrackInfoTitle;
    private String mTrackInfoArtist;
    private String mTrackInfoAlbum;
    private String mTrackInfoYear;
    private String mTrackInfoDescription;
    private String mTrackInfoShoutcast;

    /**
     * Views looked up lazily. mTitle is reset to null in playTrack and onStop, and attachSeekBar
     * and attachCurrentTime take a null mTitle as the signal to refresh the status text from the
     * service.
     */
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    /**
     * Last status line, kept so it can be saved and restored with the instance state.
     */
    private String mStatusText;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * Item whose track info is being fetched, or null. It is parcelled into the saved state, and
     * onCreate treats a restored value as a fetch in progress.
     */
    private AudioItem mGettingTrackInfo;

    /**
     * Address that last failed with bad data or a bad URL. canTry7Html refuses it, so later
     * requests skip the network. volatile makes a write from one thread visible to the others.
     */
    private volatile String mLastBad7Html;

    /**
     * Feature switches for menu entries. Each is checked when a menu is built and again when its
     * entry is selected.
     */
    private boolean bContextRingtoneEnabled = true;
    private boolean bContextNotificationSoundEnabled = true;
    private boolean bContextAlarmSoundEnabled = true;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Current blink phase: true means the next tick shows the time, false means it hides it.
     */
    private boolean blinkOn = false;
    // Toggles the current time display while playback is paused
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up, because that view is found
            // lazily.
            if (mTimeCurrent != null) {
                if (blinkOn) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates visible and invisible, so one full cycle
                // takes two 500 ms ticks.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity on the main thread and tied to it. Posting through it queues
     * dialog work to run on that thread after the current call returns.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation captured in onCreate; it is -1 until then.
     */
    private int mOriginalRotation = -1;

    private String getFirebaseActivityTypeEventName() {
        // With ACTIVITY_TYPE "Audio" this yields "audio_event", the event name used for every
        // analytics recordEvent call here.
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentCheck, passing the literal "material".
        return mParentCheck.isParentReachable(this, "material");
    }

    private static ParentCheck mParentCheck = new ParentCheck();

    private String getActivityClassNameForPlaylist() {
        // isInPodcastMode returns false here, so the playlist records the runtime class name,
        // which is a subclass name if this class is extended.
        return (isInPodcastMode() ? "org.syroren.trgazimustafakemalataturk.Audio272713" : this.getClass().getName());
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. OK launches that screen for a result, so onActivityResult can continue the
     * request if access was granted. Cancel, any other button or dismissing the dialog clears the
     * pending request. One click listener serves both buttons and tells them apart by which.
     */
    private void askToModifySystemSettings(int type, int position) {
        mPermissionRequestType = type;
        mPermissionRequestPosition = position;
        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:org.syroren.trgazimustafakemalataturk"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Radio-mode counterpart of attachSeekBar that updates only the elapsed-time label. It acts
     * only when the bound service is on this activity's playlist, and starts the one-second
     * refresh loop if playback is running.
     */
    private void attachCurrentTime() {
        if (isInRadioMode()) {
            if (mService != null && isSamePlaylist()) {
                if (mService.isAlive()) {
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    int position = mService.getCurrentPosition();
                    // A -1 from the service means no position is known, so the counter falls back
                    // to "0:00".
                    if (position != -1) {
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        if (mTimeCurrent != null) {
                            // Starts the onEverySecond loop, which reposts itself every 1000 ms
                            // while the service keeps playing.
                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                        }
                    }
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
                updatePlayPauseMediaButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Re-finds the seek bar and ties it to the service. When the service holds this playlist the
     * bar is enabled; if the service is alive, the range is set to the duration and the counters
     * are filled. Otherwise the bar is disabled. It is called from onStart, onServiceConnected,
     * playTrack and the Playing and playlist-loaded broadcasts, so it runs many times per session.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.isAlive()) {
                    // Progress uses the same millisecond units as getCurrentPosition and
                    // getDuration, so positions pass straight through to the bar and to
                    // formatCounterString.
                    mSeekBar.setMax(mService.getDuration());
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    int duration = mService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(formatCounterString(duration));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    // The service holds this playlist but is not alive, so the bar resets to the
                    // start.
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags are forwarded. Programmatic setProgress calls from
                    // onEverySecond and from broadcasts pass fromUser as false, so they never
                    // cause a seek back.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (mService != null) {
                                // Seeks only while the service is still on this playlist, but the
                                // label follows the thumb either way.
                                if (isSamePlaylist()) {
                                    mService.seekTo(progress);
                                }
                                setTimeCurrent(formatCounterString(progress));
                            }
                        }
                    }
                });
                // Keeps play and pause visibility in step each time the bar is attached.
                updatePlayPauseMediaButtons(mService.isPlaying());
            } else {
                // With no service, or with another playlist in the service, the bar is shown
                // disabled.
                mSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Binds once to AudioCacheService; the two flags stop a second bind while one is pending or
     * live. The result arrives in mAudioCacheConnection.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache) {
            if (!mBindingToCache) {
                mBindingToCache = true;
                Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.START", null, this,  AudioCacheService.class);
                bindService(intent, mAudioCacheConnection,  Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binds to AudioService with BIND_AUTO_CREATE, which creates the service if needed;
     * mConnection receives the binder. A call while mBinding or mBound is set does nothing.
     */
    private void bindToAudioService() {
        if (!mBound) {
            if (!mBinding) {
                mBinding = true;
                Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.audio.action.START", null, this, AudioService.class);
                intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", mPlayerType);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean cacheFileExists(String filePath) {
        // False when the cache service is not bound or the path is null or empty. Otherwise it
        // checks for a file at the cache path that the service derives from the URL.
        return (mAudioCacheService != null && filePath != null && filePath.length() > 0 && new File(mAudioCacheService.getCacheFilePath(filePath)).exists());
    }

    /**
     * True only when the cache service is bound and the URL is not queued, downloading, downloaded
     * or playing. An unbound cache service yields false, which hides the download entries.
     */
    private boolean canDownload(String url) {
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            return (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
        }
        return false;
    }

    /**
     * From API 23 (M), writing system settings needs a per-app grant, checked with
     * Settings.System.canWrite. Earlier versions need no grant, so the method returns true.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Like canDownload, except that a queued item may still be streamed while an item that is
     * already streaming may not.
     */
    private boolean canStream(String url) {
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            return (status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING);
        }
        return false;
    }

    /**
     * A null address is never tried; any other address may be fetched except the one recorded as
     * bad.
     */
    private boolean canTry7Html(String html7URL) {
        return (html7URL != null && !html7URL.equals(mLastBad7Html));
    }

    /**
     * Builds the options-menu share text. While the service is alive it uses the now-playing text,
     * skipped when empty or equal to no_track, and appends the file address for isShoutcast items.
     * Otherwise it uses the playlist's current track. If nothing produced text, it falls back to
     * listening_to with this screen's title. Example: now-playing "Song" on an isShoutcast item
     * with file "u" gives listening_to("Song") followed by " u".
     */
    private Intent createShareIntent() {
        String text = "";
        if (mService != null && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem item = mService.getCurrentItem();
            if (item != null && (isInPodcastMode() || item.isShoutcast())) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getFile();
            }
        } else {
            if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
                text = getShareTextForItem(mPlaylist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Share intent for a context-menu row. It shows a toast and returns null when there is no
     * playlist or no item at the position, so the caller must check for null before starting an
     * activity.
     */
    private Intent createShareIntent(int position) {
        if (mPlaylist != null) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                String text = getShareTextForItem(item);
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                return intent;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       }
        return null;
    }

    /**
     * Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
        }
    }

    /**
     * Starts a playlist expansion in the manager service. The new Playlist carries only the folder
     * and the modes; the resource array ids and the file name go in the intent. The playlist
     * object is handed over through the manager's static setPlaylist rather than the intent. A
     * PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING status, stops the progress
     * started here.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.action.EXPAND", null, getApplicationContext(),  Audio272713_PlaylistManager.class);
        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio272713/playlist_755500_703063_272713")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        if (playlist != null) {
            Audio272713_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272713_track_files);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272713_track_titles);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272713_track_descriptions);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272713_track_types);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILENAME", "Audio272713_playlist.json");
            intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // With no new playlist, the list is refreshed from the existing mPlaylist, which may
            // still be null.
            initializeList();
        }
    }

    private static String formatCounterString(int position) {
        // Positions are milliseconds; the formatting itself lives in MathUtils.
        return MathUtils.formatCounterStringFromMillisecs(position);
    }

    private Playlist.PlaybackMode getPlaybackMode() {
        // isInAudioMode returns true, so tracks advance automatically.
        return isInAudioMode() ? Playlist.PlaybackMode.AUTOMATIC : Playlist.PlaybackMode.MANUAL;
    }

    /**
     * Reads the stored PlaylistMode name, defaulting to SEQUENTIAL when the key is missing. It
     * returns null only when no preferences object is available. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistMode name.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String playlistModeAsString = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeAsString);
        }
        return playlistMode;
    }

    /**
     * Music mode reads the user's choice from preferences; every other mode is SEQUENTIAL. A null
     * from preferences falls back to the local playlist, then the service's playlist, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode;
        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same reading scheme as getPlaylistModeFromPrefs, with OFF as the default when the key is
     * missing.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String repeatModeAsString = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeAsString);
        }
        return repeatMode;
    }

    /**
     * Radio and podcast modes always report OFF. Otherwise the stored value wins, with the same
     * fallback chain as getPlaylistMode: local playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode = Playlist.RepeatMode.OFF;
        } else {
            repeatMode = getRepeatModeFromPrefs();

            if (repeatMode == null) {
                if (mPlaylist != null) {
                    repeatMode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    repeatMode = mService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Selects the mode-specific preferences file for shuffle and repeat. This no-argument overload
     * differs from Activity.getPreferences(int), which the list-position methods use and which
     * opens a separate file named after the activity.
     */
    private SharedPreferences getPreferences() {
        return isInAudioMode() ? getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE) : getSharedPreferences(SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The five mode predicates are constants that configure this class: audio and music mode are
     * on, and radio, soundboard and podcast mode are off. Every mode branch in this file is chosen
     * by these values.
     */
    private boolean isInAudioMode() {
        return true;
    }

    private boolean isInMusicMode() {
        return true;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInPodcastMode() {
        return false;
    }

    /**
     * Localized name of a RingtoneManager type, used in toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds listening_to text from an item. With a title, it appends in parentheses whichever of
     * artist, album and date are non-empty, comma separated; podcast mode formats the date, and
     * other modes use it raw. Example: title "A", artist "B", no album, date "2001" gives "A (B,
     * 2001)". isShoutcast items also get their file address appended. Without a title, the file
     * path alone is used. A null item yields listening_to with an empty argument.
     */
    private String getShareTextForItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasDate) {
                            if (isInPodcastMode()) {
                                shareText +=", " + DateUtils.formatDateTime(this, DateHelper.parseDate(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                shareText +=", " + date;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            shareText += album;
                            if (hasDate) {
                                if (isInPodcastMode()) {
                                    shareText +=", " + DateUtils.formatDateTime(this, DateHelper.parseDate(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                } else {
                                    shareText += ", " + date;
                                }
                            }
                        } else {
                            if (hasDate) {
                                if (isInPodcastMode()) {
                                    shareText += DateUtils.formatDateTime(this, DateHelper.parseDate(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                } else {
                                    shareText += date;
                                }
                            }
                        }
                    }
                    shareText += ")";
                }
                if (isInPodcastMode() || item.isShoutcast()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.getFile();
                }
            } else {
                String filePath = item.getFile();
                if (filePath != null && filePath.length() > 0) {
                    shareText = item.getFile();
                }
            }
        }
        return  getString(R.string.listening_to, shareText);
    }

    /**
     * Fetches metadata for the track info dialog. It is called from onPrepareDialog while the
     * progress dialog is showing. isShoutcast items go through SevenTask, or straight to empty
     * data when their address is recorded as bad. Asset files use AssetMediaMetadataTask and other
     * files use MediaMetadataTask, and both end by removing the progress dialog and showing the
     * info dialog.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String html7URL, int errorId) {
                            // Bad data and a bad URL record the URL as bad, so canTry7Html rejects
                            // it next time and the empty info is shown without a network request.
                            // Any other error leaves retrying allowed.
                            switch (errorId) {
                                case SevenTask.ERROR_BAD_DATA:
                                case SevenTask.ERROR_BAD_URL:
                                    mLastBad7Html = html7URL;
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    SevenTask sevenTask = new SevenTask(listener);
                    // Stored so that cancelling the progress dialog or destroying the activity can
                    // cancel the task.
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata mediaMetadata) {
                        // Removing the managed dialog, rather than only dismissing it, means a
                        // later showDialog recreates it and runs onPrepareDialog again, which
                        // starts a new fetch.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;
                        mTrackInfoTitle = audioItem.getTitle();
                        // A null result still opens the dialog, showing just the title and the
                        // description.
                        if (mediaMetadata != null) {
                            mTrackInfoArtist = mediaMetadata.getArtist();
                            mTrackInfoAlbum = mediaMetadata.getAlbum();
                            mTrackInfoYear = mediaMetadata.getYear();
                        } else {
                            mTrackInfoArtist = "";
                            mTrackInfoAlbum = "";
                            mTrackInfoYear = "";
                        }
                        mTrackInfoShoutcast = "";
                        mTrackInfoDescription = audioItem.getDescription();
                        // A new result always opens scrolled to the top.
                        mTrackInfoScrollY = 0;
                        mShowingTrackInfo = true;
                        mTrackInfoMetadataTask = null;
                        showDialog(DIALOG_TRACK_INFO);
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "MediaMetadata", null);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetMediaMetadataTask = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = assetMediaMetadataTask;
                    try {
                        String assetPath = audioItem.getFile();
                        // Asset paths are relative to the playlist folder. Example: folder
                        // "Audio272713/playlist_755500_703063_272713" and file "t.mp3" open
                        // "Audio272713/playlist_755500_703063_272713/t.mp3". A null or empty
                        // folder leaves the file name unchanged.
                        String parentFolder = mPlaylist.getFolder();
                        if (parentFolder != null && !"".equals(parentFolder)) {
                            assetPath = parentFolder + "/" + assetPath;
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor. The catch then shows the dialog with the title and
                        // description only.
                        assetMediaMetadataTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            // Posted so the dialog work runs later from the handler queue rather
                            // than inside this call, which is still running within
                            // onPrepareDialog.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    mGettingTrackInfo = null;
                                    mTrackInfoMetadataTask = null;
                                    mTrackInfoTitle = audioItem.getTitle();
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                    mTrackInfoShoutcast = "";
                                    mTrackInfoDescription = audioItem.getDescription();
                                    mTrackInfoScrollY = 0;
                                    mShowingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask mediaMetadataTask = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = mediaMetadataTask;
                    mediaMetadataTask.execute(audioItem.getFile());
                }
            }
        } else {
            // A null item closes the progress dialog on a later handler turn and shows a toast
            // instead.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio272713.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Inflates the music controls into their stub (audio mode only) and registers this activity as
     * click listener on each control it finds. Buttons missing from the layout are skipped, so a
     * layout may leave any of them out.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID leaves the inflated root with the id from its own layout, instead of an id
                // taken from the stub.
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        // Play, pause and stop are cached in fields because updatePlayPauseMediaButtons toggles
        // them later; the other buttons are only wired here.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        if (mStopButton == null) {
            mStopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    }

    /**
     * Brings the shuffle and repeat indicators in line with the effective modes after the service
     * connects or a playlist arrives.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Attaches the adapter on the first call and afterwards hands it the current playlist, then
     * restores the saved scroll position. The first-track autoplay is decided here only when both
     * a playlist and a service exist, and the flag is cleared then. While either is missing the
     * flag stays set, so onServiceConnected can act on it.
     */
    private void initializeList() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getAdapter() == null) {
                // isInPodcastMode returns false, so the AudioAdapter branch is the one taken.
                if (isInPodcastMode()) {
                    mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio272713));
                } else {
                    mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio272713));
                }
            } else {
                if (isInPodcastMode()) {
                    PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mPlaylist);
                        if (mAudioCacheService != null) {
                            adapter.setAudioCache(mAudioCacheService);
                        }
                    }
                } else {
                    AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(mPlaylist);
                    }
                }
            }
            setListPositionFromPrefs();
            if (mAutoplayFirstTrack) {
                if (mPlaylist != null && mService != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist)) {
                        // Plays the first row only when the service is stopped, or paused on a
                        // different playlist, so playback of this same playlist is not restarted.
                        playTrack(0);
                    }
                    mAutoplayFirstTrack = false;
                }
            }
        }
    }

    /**
     * True only while the URL's cache entry is DOWNLOADING; a queued item does not count.
     */
    private boolean isDownloading(String url) {
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            return (status == CacheItem.Status.DOWNLOADING);
        }
        return false;
    }

    /**
     * Counts QUEUED as well as DOWNLOADING; returns false when the cache service is not bound.
     */
    private boolean isDownloadingOrQueued(String url) {
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            return (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
        }
        return false;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * A missing TelephonyManager counts as a phone, so ringtone entries stay available in that
     * case; only PHONE_TYPE_NONE means no phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the service is bound and its playlist has the same ids as mPlaylist. Most UI
     * updates check this, so the controls reflect the service only while it holds this screen's
     * playlist.
     */
    private boolean isSamePlaylist() {
        return (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Scans the running services for an exact class-name match; null or empty input returns false.
     */
    private boolean isServiceRunning(String serviceClassName) {
        if (serviceClassName != null && !"".equals(serviceClassName)) {
            final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing the maximum age in
     * milliseconds. The manager answers with PLAYLIST_LOADED, which adopts the playlist, or
     * PLAYLIST_NOT_LOADED, which triggers expandRemotePlaylistItems.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.action.LOAD", null, this,  Audio272713_PlaylistManager.class);
        intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILENAME", "Audio272713_playlist.json");
        intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Plays the row at position. It moves the playlist cursor, fetches the row's item from the
     * adapter, and pushes the playlist and player settings to the service. It then sends the play
     * action with the track index as a started-service intent. Nothing is sent until a service
     * reference exists. If that reference exists but mBound is false, the same intent is used to
     * bind again; otherwise the seek bar is reattached at once.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }
        AudioItem audioItem = null;
        if (isInPodcastMode()) {
            PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
            if (podcastAdapter != null) {
                audioItem = (AudioItem) podcastAdapter.getItem(position);
            }
        } else {
            AudioAdapter audioAdapter = (AudioAdapter)mRecyclerView.getAdapter();
            if (audioAdapter != null) {
                audioItem = (AudioItem) audioAdapter.getItem(position);
            }
        }
        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", position);
            // Podcast mode resumes from the seek position stored in the cache; a negative value
            // means none is stored.
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seek = mAudioCacheService.getSeek(audioItem.getFile());
                if (seek >= 0) {
                    intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // Clearing the title view makes the next attachSeekBar refresh the status text from
            // the service.
            mTitle = null;
            if (!mBound) {
                // Setting mBinding here stops bindToAudioService from binding a second time.
                mBinding = true;
                bindService(intent, mConnection,  Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    /**
     * Starts a fresh RefreshAudioCacheTask on each call; only the latest task is remembered for
     * cancellation in onStop.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Registers once for every AudioCache broadcast. A non-null receiver field means registration
     * is already done, and the matching unregister method sets the field back to null.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DELETED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.LOADED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.CANCELLED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null) {
                registerReceiver(mAudioCacheServiceReceiver, filter);
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so service broadcasts reach the activity
     * only between those calls.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.POSITION_CHANGED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.TRACK_CHANGED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, filter);
            }
        }
    }

    /**
     * Same pattern for the playlist manager's load, save, expand and error broadcasts, registered
     * in onStart and removed in onStop.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
    }

    /**
     * Same pattern for the SetRingtoneService result broadcasts.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("org.syroren.trgazimustafakemalataturk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is not granted, the method
     * either explains first (when the system asks for a rationale) or requests it directly. The
     * request code is the type, so onRequestPermissionsResult knows which sound to set. If it is
     * already granted, the sound is set at once from the stored type and position, and the pending
     * request is cleared.
     */
    private void requestWriteExternalStoragePermission(int requestType, int position) {
        mPermissionRequestType = requestType;
        mPermissionRequestPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button starts the system permission
                                        // request, using the pending type as the request code.
                                        ActivityCompat.requestPermissions(Audio272713.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                    default:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system dialog appears at once; its answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Switches on the field just assigned from requestType, mapping each request type to
            // its RingtoneManager type.
            switch (mPermissionRequestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * the activity's own preferences file. Called from onPause and before a refresh, so the list
     * can scroll back after it is rebuilt.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list, and it is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }
                    // commit writes synchronously, so the values are on disk when the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands mPlaylist to the manager through its static setPlaylist and asks the manager to save
     * it to the JSON file. onStop calls this for expandable playlists unless the manager is
     * already saving or expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.action.SAVE", null,this, Audio272713_PlaylistManager.class);
        intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILENAME", "Audio272713_playlist.json");
        Audio272713_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stores the enum name; playlistMode must not be null.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
    }

    private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the item at position as ringtone, notification sound or alarm sound through
     * SetRingtoneService. It refuses with a toast when external storage is not mounted writable,
     * when there is no playlist or no valid item, when the item is isShoutcast, or when a ringtone
     * is requested on a device without telephony. The service receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves the item null, which leads to the could-not-get-item
                // toast.
                if (mPlaylist.isValidTrack(position)) {
                    audioItem = mPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones are refused on a device without telephony; notification
                        // and alarm sounds are still allowed.
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("org.syroren.trgazimustafakemalataturk.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("org.syroren.trgazimustafakemalataturk.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                            setRingtoneIntent.putExtra("org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A color of -1 means none was given: the primary text color of the toolbar theme is used, and
     * if that theme is missing the previous color is kept. The disabled tint is derived from the
     * enabled one through the same theme. Play, pause, prev, next and the time and title labels
     * get the enabled color. The shuffle and repeat indicators start in the disabled tint until
     * their setters highlight them.
     */
    private void setMediaControlColors(int color) {
        if (color == -1) {
            int toolbarThemeResourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                Context toolbarThemedContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
                mediaControlsColor = ThemeUtils.getTextColorPrimary(toolbarThemedContext);
            }
        } else {
            mediaControlsColor = color;
        }

        // Starts as the enabled color, so the disabled tint is still defined when the toolbar
        // theme is missing.
        mediaControlsColorDisabled = mediaControlsColor;
        int toolbarThemeResourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            Context toolbarThemedContext = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(toolbarThemedContext, mediaControlsColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(mediaControlsColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(mediaControlsColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(mediaControlsColor);
        }
    }

    /**
     * A -1 color leaves the background unchanged.
     */
    private void setMediaControlsBackgroundColor(int color) {
        if (color != -1) {
            mediaControlsBackgroundColor = color;
            LinearLayout mediaControls = findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Applies a shuffle setting to both the local and the service playlist, updates the indicator,
     * saves the choice and shows a toast. When shuffling, the local playlist shuffles first and
     * the service playlist tries to copy that sequence, so both play in the same order. The
     * service playlist shuffles on its own only if copySequence returns false. Radio mode sets the
     * mode without shuffling and without updating the indicator.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            Playlist servicePlaylist = null;
            if (mService != null) {
                servicePlaylist = mService.getPlaylist();
            }
            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    boolean needShuffle = true;
                    if (mPlaylist != null) {
                        // needShuffle stays true when there is no local playlist to copy from.
                        needShuffle = !servicePlaylist.copySequence(mPlaylist);
                    }
                    if (needShuffle) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }
            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (toastMessage != null && toastMessage.length() > 0) {
                statusToast(toastMessage);
            }
        } else {
            if (isInRadioMode()) {
                if (mPlaylist != null) {
                    mPlaylist.setPlaylistMode(playlistMode);
                }
                Playlist servicePlaylist = null;
                if (mService != null) {
                    servicePlaylist = mService.getPlaylist();
                }
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                }
                savePlaylistModeToPrefs(playlistMode);
                if (toastMessage != null && toastMessage.length() > 0) {
                    statusToast(toastMessage);
                }
            }
        }
    }

    /**
     * OFF and unknown values use the plain repeat icon in the disabled tint. ONE_TRACK swaps in
     * the repeat-one icon, and ALL_TRACKS keeps the plain icon; both end up tinted with the
     * enabled color.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist where present, then updates
     * the icon and saves the choice even when neither exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }
        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);
        if (toastMessage != null && toastMessage.length() > 0) {
            statusToast(toastMessage);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is already set; the other modes
     * reset the shuffle icon and dim it.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState even when the title view is absent.
     */
    private void setStatusText(String text) {
        mStatusText = text;
        if (mTitle == null) {
            mTitle = findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (mTimeCurrent == null) {
            mTimeCurrent = findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (mTimeTotal == null) {
            mTimeTotal = findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(text);
        }
    }

    /**
     * Fills the track info fields for isShoutcast items. Only data that is non-null and not the
     * shared emptyItem instance, compared by reference, produces stream details; artist, album and
     * year are always cleared. Example: item title "Radio" and song title "Song" give "Radio", two
     * line separators, then "Song".
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            String newLine = System.getProperty("line.separator");
            if (sevenData.getSongTitle().length() > 0) {
                mTrackInfoTitle = audioItem.getTitle() + newLine + newLine + sevenData.getSongTitle();
            } else {
                mTrackInfoTitle = audioItem.getTitle();
            }
            // A non-zero stream status reads as online. Listener counts, peak, maximum and bitrate
            // follow, each on its own line.
            mTrackInfoShoutcast = (sevenData.getStreamStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) +
                    newLine + getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) +
                    newLine + getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) +
                    newLine + getString(R.string.metadata_bitrate, sevenData.getBitrate());

        } else {
            mTrackInfoTitle = audioItem.getTitle();
            mTrackInfoShoutcast = "";
        }
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * okListener is attached to both buttons and receives BUTTON_POSITIVE or BUTTON_NEGATIVE in
     * which; cancelListener handles dismissal by back press or a touch outside.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then posts the dialog update through mHandler. The analytics
     * label is chosen when the post runs: if the address is marked bad by then, the event is
     * recorded as invalid.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, sevenData);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (canTry7Html(audioItem.getFile())) {
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Valid 7.html", null);
                    } else {
                        AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Invalid 7.html", null);
                    }
                }
            });
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu has not been created
     * yet, the request is remembered and onCreateOptionsMenu carries it out.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Starts the blinker, which toggles the elapsed-time label every 500 ms.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void statusToast(String text) {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    /**
     * Also cancels any deferred start, so a menu created later will not show progress.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Resets the bar and the counter to the start when playback stops.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Leaves the label visible after stopping, whichever blink phase was current. Does nothing if
     * the time view was never looked up.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the service use refreshedPlaylist while keeping its current track. If the service's
     * playlist already equals mPlaylist apart from player state, the refreshed playlist keeps its
     * own current track. Otherwise the method returns without touching the service when the ids
     * differ. When the ids match, it keeps the service's index if that entry has the same file as
     * the service's current item, or else searches the refreshed playlist by item and then by
     * file. The service's player state is copied over before the hand-off.
     */
    private void synchronizeWithService(Playlist refreshedPlaylist) {
        if (mService != null && refreshedPlaylist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(refreshedPlaylist, servicePlaylist);
                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (!servicePlaylist.hasSameIds(refreshedPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentTrack();
                    // A -1 means the service's playlist has no current track.
                    boolean hasCurrentTrack = currentTrack != -1 && AudioItem.haveSameFile(servicePlaylist.getItem(currentTrack), mService.getCurrentItem());
                    if (!hasCurrentTrack) {
                        AudioItem currentItem = mService.getCurrentItem();
                        currentTrack = -1;
                        if (currentItem != null) {
                            currentTrack = refreshedPlaylist.find(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = refreshedPlaylist.findByFile(currentItem.getFile());
                            }
                        }
                    }
                    // An index that was not found (-1) is not applied, leaving the refreshed
                    // playlist's own current track.
                    if (refreshedPlaylist.isValidTrack(currentTrack)) {
                        refreshedPlaylist.setCurrentTrack(currentTrack);
                    }
                }
                refreshedPlaylist.setPlayerState(mService.getState());
            }
            // Also reached when the service has no playlist; the refreshed playlist is then handed
            // over unchanged.
            mService.setPlaylist(refreshedPlaylist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * Unbinds only if the bind completed.
     */
    private void unbindFromAudioCache() {
        if (mBoundToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
        }
    }

    private void unbindFromAudioService() {
        // Also unbinds while a bind is still pending, which drops the pending connection before
        // onServiceConnected can arrive.
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

    /**
     * Shows pause instead of play only when the service is playing this activity's playlist;
     * playback of another playlist leaves play visible.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean isPlayingHere = (isPlaying && isSamePlaylist());
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isPlayingHere) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (isPlayingHere) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the row menu. Each entry's group id is the action and its item id is the row
     * position, which onContextItemSelected reads back. Invalid positions get no menu. In audio
     * mode a valid item gets a track info entry. Podcast mode adds entries based on cache and
     * player state. Other modes add ringtone (phones only), notification, alarm and share entries
     * when their switches are on.
     */
    @Override
    public void createContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo, int position) {
        if (mPlaylist != null && mPlaylist.isValidTrack(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    contextMenu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // Player controls are offered for a null item, a non-streaming file, an
                    // isShoutcast item or a cached download. Other streaming items get download,
                    // cancel and stream choices instead.
                    if (audioItem == null || !audioItem.isStreaming() || audioItem.isShoutcast() || mAudioCacheService.isCached(audioItem.getFile())) {
                        boolean isCurrentTrack = false;
                        if (mService != null) {
                            isCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist());
                        }
                        isCurrentTrack = isCurrentTrack && mPlaylist.isCurrentTrack(position);
                        AudioService.State state = mPlaylist.getPlayerState();
                        // Play is offered unless this row is the service's current track and
                        // already playing.
                        if (!isCurrentTrack || state != AudioService.State.Playing) {
                            contextMenu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                                contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.State.Stopped) {
                                contextMenu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        if (audioItem != null) {
                            if (mAudioCacheService.isCached(audioItem.getFile())) {
                                contextMenu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    } else {
                        if (mDownloadEnabled) {
                            if (canDownload(audioItem.getFile())) {
                                // Download-and-play is hidden while the item is streaming; only a
                                // plain download is offered then.
                                if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING) {
                                    contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                contextMenu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        if (isDownloading(audioItem.getFile())) {
                            contextMenu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        if (canStream(audioItem.getFile())) {
                            contextMenu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                        }
                        boolean isCurrentTrack = false;
                        if (mService != null) {
                            isCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist());
                        }
                        isCurrentTrack = isCurrentTrack && mPlaylist.isCurrentTrack(position);
                        // isCurrentTrack can only be true when mService exists, so mService is
                        // non-null inside these checks.
                        if (isCurrentTrack && mService.isPlaying()) {
                            contextMenu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            contextMenu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int seek = mAudioCacheService.getSeek(audioItem.getFile());
                            if (seek > 0) {
                                contextMenu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                }
                if (bContextShareEnabled) {
                    contextMenu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                if (bContextRingtoneEnabled) {
                    if (isPhone()) {
                        contextMenu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (bContextNotificationSoundEnabled) {
                    contextMenu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    contextMenu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (bContextShareEnabled) {
                    contextMenu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272713_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions are ignored. Podcast mode opens the item in this activity through
     * AdManager, handing the playlist over statically. Other modes play the track at once and log
     * a Play event.
     */
    @Override
    public void itemClicked(int position) {
        if (position >= 0) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(this, Audio272713.class);
                // CLEAR_TOP brings an existing instance of this activity to the top instead of
                // stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", position);
                Audio272713_PlaylistManager.setPlaylist(mPlaylist);
                AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
            } else {
                playTrack(position);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio272713", null);
            }
        }
    }

    /**
     * Continues a ringtone request after the write-settings screen. The result code is not used;
     * the grant is checked directly. Only a pending request with both fields set moves on to the
     * storage permission step, and a refusal clears the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST) {
            if (canModifySystemSettings()) {
                if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1)) {
                    requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                }
            } else {
                mPermissionRequestType = -1;
                mPermissionRequestPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the media control buttons. Play pushes the playlist to the service and starts its
     * current track, or track 0 without a playlist; pause and stop send the matching actions. Prev
     * and next send rewind or skip to the service only while it holds this playlist. Otherwise
     * they move the local cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", (mPlaylist != null ? mPlaylist.getCurrentTrack() : 0));
                    intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", mPlayerType);
                    startService(intent);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio272713", null);
                }
            } else if (id == R.id.pause) {
                if (mService != null) {
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isSamePlaylist()) {
                    startService(new Intent(mService.getRewindAction(), null, this, mService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.goToPreviousTrack();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isSamePlaylist()) {
                    startService(new Intent(mService.getSkipAction(), null, this, mService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * Reads back the entries built in createContextMenu: the group id selects the action and the
     * item id is the row position. Every known group counts as handled even when its switch is off
     * or its item is missing, so only unknown groups and position -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        // When system-settings write access is already allowed, the flow goes
                        // straight to the storage permission; otherwise the user is first sent to
                        // the settings screen.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        Intent intent = createShareIntent(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // then starts the fetch.
                            mGettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Downloads are offered only for streaming items that are not
                            // isShoutcast. When the cache service is bound the call is direct.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service,
                            // and the DOWNLOADED broadcast reads that flag to start playback.
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true);
                                } else {
                                    Intent downloadIntent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI", audioItem.getFile());
                                    downloadIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio272713", null);
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_DOWNLOAD:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                } else {
                                    Intent downloadIntent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI", audioItem.getFile());
                                    downloadIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null) {
                        if (mAudioCacheService != null) {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null) {
                                mAudioCacheService.cancelDownload(audioItem.getFile());
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_STREAM:
                    playTrack(position);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio272713", null);
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_PLAY:
                    playTrack(position);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio272713", null);
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_PAUSE:
                    if (mService != null && mPlaylist != null) {
                        boolean isCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist());
                        isCurrentTrack = isCurrentTrack && mPlaylist.isCurrentTrack(position);
                        if (isCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null) {
                        boolean isCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist());
                        isCurrentTrack = isCurrentTrack && mPlaylist.isCurrentTrack(position);
                        if (isCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_REWIND:
                    if (mService != null && mPlaylist != null) {
                        boolean refresh = false;
                        boolean isCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist());
                        isCurrentTrack = isCurrentTrack && mPlaylist.isCurrentTrack(position);
                        if (isCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            // Rewinding the live track seeks it to 0 and also clears the stored
                            // resume position. For other rows only the stored position is reset.
                            // Rows are redrawn when something changed.
                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case ID_CONTEXT_MENU_DELETE:
                     if (mPlaylist != null) {
                         AudioItem audioItem = mPlaylist.getItem(position);
                         if (audioItem != null) {
                             if (mAudioCacheService != null) {
                                 mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                             } else {
                                 Intent deleteIntent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.DELETE", null,  getApplicationContext(), AudioCacheService.class);
                                 deleteIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI", audioItem.getFile());
                                 startService(deleteIntent);
                             }
                         }
                     }
                     handled = true;
                     break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the views and the list, restores track info and progress state, then obtains the
     * playlist. If the manager is idle, expandable arrays start a load, and otherwise the playlist
     * is built from resources and shown. If the manager is already busy, no new request is made.
     * It then routes volume keys to the music stream, inserts the banner ad, records the rotation
     * and applies default control colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272713_activity_title);
        initializeActivity();
        boolean gettingTrackInfo = false;
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of itself.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A restored non-null item means a fetch was interrupted; the playlist load below then
            // uses a maximum age of 0.
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                gettingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                // Restores the status line before the service connects.
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay is set up only on a fresh start, never after recreation.
        mAutoplayFirstTrack = (savedInstanceState == null);
        // When the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the result.
        if (!Audio272713_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio272713_track_types, R.array.Audio272713_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Uses a maximum age of 0 while track info is shown or being fetched, and
                // MAX_AGE_MILLISECS otherwise.
                loadPlaylist(mShowingTrackInfo || gettingTrackInfo ? 0 : MAX_AGE_MILLISECS); // 24hours
            } else {
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio272713/playlist_755500_703063_272713")
                        .setItems(this, R.array.Audio272713_track_files, R.array.Audio272713_track_titles, R.array.Audio272713_track_descriptions, R.array.Audio272713_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();
                initializeList();
            }
        } else {
            // On a fresh start the expandable flag is not in saved state, so it is recomputed;
            // after recreation the saved values stand.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio272713_track_types, R.array.Audio272713_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // Shows progress again for an expansion that is still running.
            if (Audio272713_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, adView, false);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }
        // A -1 derives the control colors from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        setMediaControlColors(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog keeps mShowingTrackInfo in step with its
     * visibility, because both OK and cancel clear it. The progress dialog is indeterminate.
     * Cancelling it cancels the running metadata task and removes the dialog, so the next request
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoMetadataTask != null) {
                            mTrackInfoMetadataTask.cancel(true);
                            mTrackInfoMetadataTask = null;
                            mGettingTrackInfo = null;
                            // removeDialog discards the managed instance, so the next track info
                            // request builds and prepares a fresh progress dialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu for the active mode (music here) and shows share as an always-visible
     * action when enabled. The refresh item is kept only when mNeedRefreshAction is set. A
     * progress request made before the menu existed starts here, now that mRefresh is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (isInMusicMode()) {
            inflater.inflate(R.menu.audio_list_options_menu, menu);
        } else if (isInRadioMode()) {
            inflater.inflate(R.menu.radio_list_options_menu, menu);
        } else if (isInPodcastMode()) {
            inflater.inflate(R.menu.podcast_list_options_menu, menu);
        } else {
            inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        }
        if (bOptionsMenuShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, (isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled()));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata task and drops the fetch item and the service reference.
        super.onDestroy();
        if (mTrackInfoMetadataTask != null) {
            mTrackInfoMetadataTask.cancel(true);
            mTrackInfoMetadataTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
    }

    /**
     * Handles the options menu. Refresh saves the scroll position, then re-expands the playlist.
     * The shuffle items set the mode but report unhandled, so the superclass also sees them. The
     * repeat items act only when a playlist exists, and share always starts an ACTION_SEND.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            if (mPlaylist != null && mService != null && isInPodcastMode()) {
                boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                int currentTrack = mPlaylist.getCurrentTrack();
                if (isSamePlaylist && currentTrack != -1) {
                    Intent intent = new Intent(this, Audio272713.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Audio272713_PlaylistManager.setPlaylist(mPlaylist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.preferences) {
            if (isInPodcastMode()) {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            // Saved first, so initializeList can restore the row once the expanded playlist
            // arrives.
            saveListPositionToPrefs();
            expandRemotePlaylistItems();
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio272713", null);
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            Intent intent = createShareIntent();
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (mService != null) {
                startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
            }
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground.
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * Fills the info dialog from the track info fields each time it is shown. Each section
     * (artist, album, year, stream details, description) is shown only when its text is non-empty,
     * and its heading and rule line are hidden with it. Preparing the progress dialog instead
     * starts the metadata fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo) {
                if (mTrackInfoView != null) {
                    TextView titleTextView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            titleTextView.setText(mTrackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(mTrackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(mTrackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(mTrackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(mTrackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(mTrackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll applies after the new text has been laid
                                // out. It restores the offset saved across recreation, or 0 for
                                // new results.
                                scrollview.post(new Runnable() {
                                    public void run() {
                                        scrollview.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the item in mGettingTrackInfo; a null item leads to a toast.
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * In music mode, checks the submenu items that match the effective shuffle and repeat modes.
     * Soundboard mode marks only single or off. Podcast mode shows go-to-current-track only when
     * the service holds this playlist and it has a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null) {
                SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
                if (shuffleModeSubMenu != null) {
                    int id = (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    MenuItem item = shuffleModeSubMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
                if (repeatModeSubMenu != null) {
                    int id;
                    switch (getRepeatMode()) {
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem item = repeatModeSubMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
                if (repeatModeSubMenu != null) {
                    int id;
                    switch (getRepeatMode()) {
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        default:
                            id = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem item = repeatModeSubMenu.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
            if (gotoCurrentTrackItem != null) {
                if (mPlaylist != null && mService != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    gotoCurrentTrackItem.setVisible(isSamePlaylist && currentTrack != -1);
                } else {
                    gotoCurrentTrackItem.setVisible(false);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the sound only when the first result is a grant. An empty result array, which the
     * system delivers when the request is interrupted, counts as refused. The pending request is
     * cleared after every outcome, including unknown codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }


    /**
     * On return to the screen, reruns the playlist round trip when the playlist is expandable and
     * interstitial ads are enabled. An EXPANDED status re-expands, a SAVED status reloads with the
     * one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled()) {
            PlaylistManagerStatus status = Audio272713_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS); // 24hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info text, fetch state, progress flags and status line. The dialog scroll
     * offset is read from the live view only while the dialog is showing; otherwise the key is
     * left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo) {
            if (mTrackInfoView != null) {
                View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    mTrackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
    }

    /**
     * Rereads the default play mode, binds the audio service, registers three receivers and
     * reattaches the seek bar. onStop undoes the same binding and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        bindToAudioService();
        registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
        registerPlaylistManagerReceiver();
        attachSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, then cancels the cache
     * refresh, unbinds and unregisters. Dropping the seek bar reference ends the running
     * one-second loop, dropping the title lets the next start re-find it, and any progress
     * indicator is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistIsExpandable && !Audio272713_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }
        unbindFromAudioService();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();
        mTitle = null;
        mSeekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // The toolbar colors, once known, recolor the control strip. A -1 text color falls back to
        // the toolbar theme, and a -1 background is ignored.
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the AudioService binder. It attaches the seek bar and starts blinking if this
     * playlist is paused, then reconciles playlists. An empty service gets mPlaylist, and a
     * service playlist with the same playlist id replaces mPlaylist and the adapter's playlist, so
     * both share one instance. It refreshes the cache in podcast mode, runs any pending autoplay
     * of track 0, and updates the indicators.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder)binder;
            // The binder must be the LocalBinder returned by AudioService; any other binder type
            // fails the cast with ClassCastException.
            mService = (AudioService)localBinder.getService();
            mBound = true;
            attachSeekBar();
            if (isInRadioMode()) {
                attachCurrentTime();
            }
            // Paused playback of this playlist shows the blinking counter as soon as the screen
            // reconnects.
            if (isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }
            if (mPlaylist != null) {
                if (mService != null) {
                    Playlist servicePlaylist = mService.getPlaylist();
                    // A null or empty service playlist means nothing is loaded there yet, so the
                    // activity's playlist is installed.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                    } else {
                        // Adopting the service's instance brings over the current track and player
                        // state the service already holds.
                        if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                            mPlaylist = servicePlaylist;
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            if (isInPodcastMode()) {
                                PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
                                if (podcastAdapter != null) {
                                    podcastAdapter.setPlaylist(servicePlaylist);
                                }
                            } else {
                                AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
                                if (audioAdapter != null) {
                                    audioAdapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                    }
                    if (isInPodcastMode()) {
                        refreshAudioCache();
                    }
                    // Autoplay here plays track 0 whatever the service state, unlike the check in
                    // initializeList.
                    if (mAutoplayFirstTrack) {
                        playTrack(0);
                        mAutoplayFirstTrack = false;
                    }
                }
            }
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; mService keeps the old reference.
            mBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and points the service at this screen's cache file. In
     * podcast mode it also lets the service use the cache, gives the adapter the cache and
     * refreshes cache state.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder)binder;
            mAudioCacheService = (AudioCacheService)localBinder.getService();
            mBoundToCache = true;
            // Selects the cache data file the service uses; the LOADED broadcast for this same
            // file name triggers a refresh.
            mAudioCacheService.setCurrentAudioCache("Audio272713_cache.dat");
            if (isInPodcastMode()) {
                if (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
                    mService.setUseAudioCache(true);
                }
                PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setAudioCache(mAudioCacheService);
                }
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBoundToCache = false;
            mAudioCache = null;
            if (isInPodcastMode()) {
                PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
                if (podcastAdapter != null) {
                    podcastAdapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * One-second update loop. While the seek bar exists, it copies the service position into the
     * bar and the counter; in radio mode it updates only the counter. It reposts itself only while
     * the service is playing, so pausing, stopping, a null service or a dropped seek bar ends the
     * loop.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int position = mService.getCurrentPosition();
                    if (position != -1) {
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles AudioService broadcasts, all ignored unless the service holds this activity's
     * playlist. State changes update the seek bar, the play and pause buttons, the blink and the
     * status text. Position changes move the bar, now-playing changes set the status text, and
     * errors show the error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isSamePlaylist()) {
                if ("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.STATE");
                    // The STATE extra must be the name of an AudioService.State; valueOf throws
                    // for anything else.
                    switch (AudioService.State.valueOf(state)) {
                        case Stopped:
                            stopSeekBar();
                            updatePlayPauseMediaButtons(false);
                            stopTimeBlink();
                            // A stop clears the status line unless it already shows the no_track
                            // text.
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            if (isInMusicMode()) {
                                attachSeekBar();
                            } else {
                                if (isInRadioMode()) {
                                    attachCurrentTime();
                                }
                            }
                            updatePlayPauseMediaButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseMediaButtons(false);
                            startTimeBlink();
                            break;
                        case Preparing:
                            if (mService != null) {
                                setStatusText(mService.getNowPlayingText());
                            }
                            updatePlayPauseMediaButtons(true);
                            stopTimeBlink();
                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                            setTimeCurrent(INITIAL_COUNTER_STRING);
                            break;
                    }
                    // Rows are redrawn after every state change so they reflect the new player
                    // state.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.broadcast.POSITION_CHANGED".equals(action)) {
                    if (mSeekBar != null) {
                        // A missing extra reads as position 0.
                        int position = intent.getIntExtra("org.syroren.trgazimustafakemalataturk.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        if (isInRadioMode()) {
                            int position = intent.getIntExtra("org.syroren.trgazimustafakemalataturk.extra.SEEK_POSITION", 0);
                            setTimeCurrent(formatCounterString(position));
                        }
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if (isInAudioMode()) {
                        String nowPlayingText = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track string. While the service is stopped,
                        // real text is replaced by an empty line unless the status currently reads
                        // no_track.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (mService != null && mService.getState() == AudioService.State.Stopped) {
                                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setStatusText(nowPlayingText);
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("org.syroren.trgazimustafakemalataturk.broadcast.ERROR".equals(action)) {
                    String statusText = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setStatusText(statusText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.syroren.trgazimustafakemalataturk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces mPlaylist,
     * keeps the current shuffle and repeat modes, is reconciled with the service and shown. It is
     * given to the service when the service had no playlist or held the old one's ids. A load also
     * saves, reattaches the seek bar and resumes blinking if paused; an expansion stops progress.
     * NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service with the old
                // playlist; a service with no playlist also counts as a match.
                boolean isSamePlaylist = false;
                if (mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    isSamePlaylist = true;
                }
                // The modes are read before the swap, so the new playlist gets the effective
                // settings of the moment.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedPlaylistMode = getPlaylistMode();
                Playlist refreshedPlaylist = Audio272713_PlaylistManager.getPlaylist();
                if (refreshedPlaylist != null) {
                    mPlaylist = refreshedPlaylist;
                    mPlaylist.setRepeatMode(savedRepeatMode);
                    mPlaylist.setPlaylistMode(savedPlaylistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    // Writes the loaded playlist back to the JSON file after reconciling it.
                    savePlaylist();
                    if (isSamePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    if (mService != null && isSamePlaylist()) {
                        if (mService.getState() == AudioService.State.Paused) {
                            startTimeBlink();
                        }
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandRemotePlaylistItems();
            } else if ("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = false;
                if (mService != null && (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedPlaylistMode = getPlaylistMode();
                Playlist refreshedPlaylist = Audio272713_PlaylistManager.getPlaylist();
                if (refreshedPlaylist != null) {
                    mPlaylist = refreshedPlaylist;
                    mPlaylist.setRepeatMode(savedRepeatMode);
                    mPlaylist.setPlaylistMode(savedPlaylistMode);
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();
                    if (isSamePlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopProgress();
            } else if ("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistManagerStatus name; valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCache broadcasts in podcast mode only. A status change redraws the rows. A
     * finished or already-cached download starts playback of its track when the request asked for
     * autoplay. Deleting one of this playlist's files shows a toast, loading this screen's cache
     * file refreshes cache state, and errors with text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();
                if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DOWNLOADED".equals(action) || "org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        int trackIndex = -1;
                        if (mPlaylist != null) {
                            // Matches the downloaded address to a row; -1 means the download is
                            // not in this playlist and it is ignored.
                            trackIndex = mPlaylist.findByFile(fromUri);
                        }
                        if (trackIndex != -1) {
                            boolean autoplay = intent.getBooleanExtra("org.syroren.trgazimustafakemalataturk.extra.AUTOPLAY", false);
                            if (autoplay) {
                                if (mService != null) {
                                    mService.setPlaylist(mPlaylist);
                                    mService.setPlayerType(mPlayerType);
                                    mService.setUseAudioCache(isInPodcastMode());
                                }
                                // Playback starts through a started-service intent, and
                                // bindToAudioService then binds unless a bind is already live or
                                // pending.
                                Intent playIntent = new Intent("org.syroren.trgazimustafakemalataturk.audio.action.PLAY", null, Audio272713.this, AudioService.class);
                                playIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", mPlayerType);
                                startService(playIntent);
                                bindToAudioService();
                            }
                        }
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        int trackIndex = -1;
                        if (mPlaylist != null) {
                            trackIndex = mPlaylist.findByFile(fromUri);
                        }
                        if (trackIndex != -1) {
                            Toast.makeText(Audio272713.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.FILENAME");
                    // Reacts only to the cache file name this screen selected in
                    // mAudioCacheConnection.
                    if (filename != null && filename.equals("Audio272713_cache.dat")) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        if (errorMessage.length() > 0) {
                            Toast.makeText(Audio272713.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist track with the files on disk and the player's
     * state on a background thread, then redraws the list if anything changed. The track loops
     * stop early once the task is cancelled.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                final boolean readable = FileUtils.isExternalStorageReadable();
                final boolean writeable = FileUtils.isExternalStorageWriteable();
                // With a service present, the loop does four things. Entries whose file is gone,
                // or whose storage is unreadable, are marked not cached. QUEUED items are
                // resubmitted when storage is writable. Stale PLAYING or STREAMING states are
                // reset to STOPPED, and the service's current track gets STREAMING, PLAYING or
                // PAUSED.
                if (mService != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // When the service holds another playlist, an empty item is used so that no
                    // track matches as current.
                    AudioItem currentItem = (isSamePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem());
                    int trackCount = mPlaylist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem audioItem = mPlaylist.getItem(track);
                        if (audioItem != null) {
                            String url = audioItem.getFile();
                            boolean isCurrentTrack = audioItem.hasSameFileAs(currentItem);
                            if (mAudioCacheService.containsKey(url)) {
                                CacheItem cacheItem = mAudioCacheService.get(url);
                                if (cacheItem.isCached()) {
                                    // The cached flag is dropped when storage cannot be read or
                                    // the file at the cache path is missing.
                                    if (!readable || !cacheFileExists(url)) {
                                        mAudioCacheService.setIsCached(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                if (writeable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // Only the service's current track on this playlist may keep a
                                    // playing or streaming status.
                                    if (!isSamePlaylist || !isCurrentTrack) {
                                        mAudioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isSamePlaylist && isCurrentTrack) {
                                if (mService.isPlaying()) {
                                    // A remote data source marks the entry as STREAMING, and a
                                    // local one as PLAYING.
                                    if (mService.isRemoteDataSource()) {
                                        mAudioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    } else {
                                        mAudioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (mService.isPaused()) {
                                    mAudioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files.
                    int trackCount = mPlaylist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem audioItem = mPlaylist.getItem(track);
                        if (audioItem != null) {
                            String url = audioItem.getFile();
                            if (mAudioCacheService.containsKey(url)) {
                                if (mAudioCacheService.get(url).isCached()) {
                                    if (!readable || !cacheFileExists(url)) {
                                        mAudioCacheService.setIsCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread. Rows are redrawn only when the background
            // pass changed something and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

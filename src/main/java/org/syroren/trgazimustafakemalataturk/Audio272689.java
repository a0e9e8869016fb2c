package org.syroren.trgazimustafakemalataturk;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own listener for the media buttons and for row clicks and context menus from
 * both AudioAdapter and PodcastAdapter, so itemClicked and createContextMenu receive the adapter
 * position whichever adapter initializeList installed.
 */
public class Audio272689 extends AndromoActivity
                               implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
                                          PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener

{
  private static final String TAG                 = "AudioActivity";
  /**
   * Used as the analytics type and, lowercased with a suffix in getFirebaseActivityTypeEventName,
   * as the Firebase event name ("Audio" becomes "audio_event").
   */
  private static final String ACTIVITY_TYPE       = "Audio";

  /**
   * Stays -1 until onCreate looks this class up in the parent class-names array; the share methods
   * pass it to ActionBarUtils to fetch the activity title when they have nothing else to share.
   */
  int                         mActivityIndex      = -1;
  /**
   * The pending ringtone request: a REQUEST_WRITE_EXTERNAL_STORAGE_* type and the track position.
   * They must outlive the settings screen, the rationale dialog and the runtime permission prompt,
   * and every branch resets both to -1 once the request is carried out, refused or cancelled, so
   * -1 means nothing is pending.
   */
  private int                 mPermissionRequestType      = -1;
  private int                 mPermissionRequestPosition  = -1;

  /**
   * Passed to the service with every setPlaylist and in play intents, so the service is always
   * told the same player type this activity uses.
   */
  private static final int    mPlayerType         = 0;

  /**
   * Shared-preference keys; the value stored under each is the enum constant's name() and is read
   * back with valueOf.
   */
  public static final String  REPEAT_MODE         = "REPEAT_MODE";
  public static final String  PLAYLIST_MODE       = "PLAYLIST_MODE";

  /**
   * DateUtils.DAY_IN_MILLIS, 86,400,000 ms, passed as the maximum age of a saved playlist when
   * loading; onCreate passes 0 instead when the track info dialog was showing before a restart.
   */
  static final long           MAX_AGE_MILLISECS   = DateUtils.DAY_IN_MILLIS;

  /**
   * Static, so it is shared by every instance; in podcast mode it decides whether the download
   * entries appear in the context menu.
   */
  private static boolean      mDownloadEnabled         = true;

  /**
   * Audio cache binding state, kept apart from the player binding; mBindingToCache stops a second
   * bind while one is pending, and mAudioCache is cleared when the cache service disconnects.
   */
  private AudioCacheService   mAudioCacheService;
  private AudioCache          mAudioCache;
  private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
  private boolean             mBoundToCache;
  private boolean             mBindingToCache;

  /**
   * Set when startProgress runs before onCreateOptionsMenu has found the refresh item;
   * onCreateOptionsMenu checks it and starts the progress then. Saved in the instance bundle so
   * the request survives a rotation.
   */
  private boolean             mStartProgressWhenActionReady;
  /**
   * The refresh menu item; null when the menu has not been created yet or when the refresh action
   * was removed because it is not needed.
   */
  private MenuItem            mRefresh;
  /**
   * The last text given to setStatusText, kept even when the title view is not found so
   * onSaveInstanceState can store it and onCreate can show it again.
   */
  private String              mStatusText;

  /**
   * The inflated track info layout, kept so onPrepareDialog can fill its fields and
   * onSaveInstanceState can read the scroll view's offset.
   */
  private View                mTrackInfoView;
  /**
   * True from the moment the track info dialog is shown until its OK button or a cancel clears it;
   * saved in the bundle so the dialog contents survive a configuration change.
   */
  private boolean             mShowingTrackInfo;
  /**
   * The item whose metadata is being fetched while the "getting track info" progress dialog is up;
   * set before showDialog so onPrepareDialog can hand it to getTrackInfo, cleared when the result
   * or an error arrives, and saved as a parcelable so a restart can repeat the lookup.
   */
  private AudioItem           mGettingTrackInfo;
  /**
   * The running metadata lookup, whatever its kind, kept so cancelling the progress dialog or
   * destroying the activity can cancel it.
   */
  private CancellableTask     mTrackInfoMetadataTask;
  /**
   * Contents of the track info dialog. An empty or null string hides that section, with its
   * heading and line, in onPrepareDialog. Each value is saved in the bundle under its own key.
   */
  private String              mTrackInfoTitle;
  private String              mTrackInfoArtist;
  private String              mTrackInfoAlbum;
  private String              mTrackInfoShoutcast;
  private String              mTrackInfoDescription;
  private String              mTrackInfoYear;
  /**
   * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied in
   * onPrepareDialog; zeroed each time fresh info is shown.
   */
  private int                 mTrackInfoScrollY;
  /**
   * The last shoutcast source whose SevenTask failed with bad data or a bad URL. canTry7Html
   * refuses exactly this string, so only one source is remembered at a time and a new failure
   * replaces it. volatile makes a write from the listener's thread visible to the UI thread.
   */
  private volatile String     mLastBad7Html;

  /**
   * The list's playlist. It can be replaced wholesale by the service's playlist on connect or by a
   * loaded or expanded one from the playlist manager, and the adapter is then given the new
   * object.
   */
  private Playlist            mPlaylist;
  private PlaylistManagerReceiver mPlaylistManagerReceiver;

  /**
   * Whether the refresh action stays in the options menu; set when the playlist contains
   * expandable entries.
   */
  private boolean             mNeedRefreshAction;
  /**
   * Whether the track arrays contain entries that must be expanded by the playlist manager;
   * decides between loading and building in onCreate and gates saving in onStop and reloading in
   * onRestart.
   */
  private boolean             mPlaylistIsExpandable;

  /**
   * Reassigned in every onStart from PodcastPreferences; the initializer only covers the time
   * before the first onStart.
   */
  private PlayMode            mDefaultPlayMode   = PlayMode.STREAM;

  /**
   * Each receiver field is null while unregistered, which the register and unregister helpers use
   * to avoid registering twice or unregistering what was never registered.
   */
  private SetRingtoneReceiver mSetRingtoneReceiver;
  private AudioServiceReceiver mAudioServiceReceiver;

  /**
   * One Toast reused by statusToast, so a quick series of mode changes replaces the message on
   * screen instead of queuing several toasts.
   */
  private Toast               mToast             = null;

  protected RecyclerView      mRecyclerView;
  protected LinearLayoutManager
                              mLayoutManager;

  private ImageButton         mPlayButton;
  private ImageButton         mPauseButton;
  private ImageButton         mStopButton;

  private SeekBar             mSeekBar;

  private TextView            mTitle;
  private TextView            mTimeCurrent;
  private TextView            mTimeTotal;

  /**
   * The latest cache refresh task, kept so onStop can cancel it; refreshAudioCache overwrites it
   * with each new task.
   */
  private RefreshAudioCacheTask mRefreshAudioCacheTask;

  private int                 mediaControlsBackgroundColor;
  /**
   * ARGB colors for active and dimmed controls, translucent white until setMediaControlColors
   * replaces them with theme-derived colors.
   */
  private int                 mediaControlsColor          = 0xdfffffff;
  private int                 mediaControlsColorDisabled  = 0xdfffffff;

  /**
   * mService is set only in onServiceConnected and cleared in onDestroy, so it can outlive the
   * binding; mBound and mBinding track the binding itself.
   */
  private AudioService        mService;
  private boolean             mBound                      = false;
  private boolean             mBinding                    = false;
  /**
   * Runs when the AudioService binding completes: it caches the service, attaches the seek bar or
   * the radio time display, and settles which playlist both sides use before drawing the
   * indicators.
   */
  private ServiceConnection mConnection = new ServiceConnection()
  {
    private static final String TAG = "AudioServiceConnection";
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The service must return a LocalBinder from onBind; any other binder makes this cast throw
      // ClassCastException.
      LocalBinder binder = (LocalBinder)service;
      mService = (AudioService)binder.getService();
      mBound = true;

      attachSeekBar();
      if (isInRadioMode())
      {
        attachCurrentTime();
      }

      // A paused service playing this playlist starts the blinking time label straight away, as
      // the Paused broadcast would, since no state broadcast may arrive while the service stays
      // paused.
      if (isSamePlaylist() && mService.getState() == AudioService.State.Paused)
      {
        startTimeBlink();
      }

      // Three cases. A service with no playlist or an empty one receives this activity's playlist;
      // a service whose playlist has the same playlist id has its playlist adopted here, so the
      // list shows the service's current track and state; any other playlist is left with the
      // service untouched.
      if ((mPlaylist != null) && (mService != null))
      {
        Playlist servicePlaylist = mService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          // Service hasn't been initialized, so initialize it with the mPlaylist.
          mService.setPlaylist(mPlaylist);
          mService.setPlayerType(mPlayerType);
          mService.setUseAudioCache(isInPodcastMode());
        }
        else if (mPlaylist.hasSamePlaylistId(servicePlaylist))
        {
          // Adopt the service's playlist, which has the same playlist id.
          mPlaylist = servicePlaylist;
          mService.setPlayerType(mPlayerType);
          mService.setUseAudioCache(isInPodcastMode());
          // The adapter holds its own playlist reference, so after adopting the service's playlist
          // the adapter must be pointed at the same object or its rows would show stale state.
          if (isInPodcastMode())
          {
            PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
            if (podcastAdapter != null)
            {
              podcastAdapter.setPlaylist(servicePlaylist);
            }
          }
          else
          {
            AudioAdapter audioAdapter = (AudioAdapter)mRecyclerView.getAdapter();
            if (audioAdapter != null)
            {
              audioAdapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // In podcast mode the cache statuses are reconciled against the now known service state,
        // which RefreshAudioCacheTask needs to mark the playing track.
        if (isInPodcastMode())
        {
          refreshAudioCache();
        }

        // Autoplay waits for the connection because playTrack needs mService; the flag is cleared
        // so a later reconnect does not restart the first track.
        if (mAutoplayFirstTrack)
        {
          playTrack(0);
          mAutoplayFirstTrack = false;
        }
      }

      // Runs last, after mService is set, so getRepeatMode and getPlaylistMode can fall back to
      // the service's values when no preference or playlist is available.
      initializeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      mBound = false;
    }
  };

  /**
   * Runs when the audio cache service binding completes; it selects this activity's cache file
   * and, in podcast mode, hands the service to the adapter and refreshes statuses.
   */
  private ServiceConnection mAudioCacheConnection = new ServiceConnection()
  {
    private static final String TAG = "AudioCacheConnection";
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      LocalBinder binder = (LocalBinder)service;
      mAudioCacheService = (AudioCacheService)binder.getService();
      mBoundToCache = true;
      // The same file name is matched against the FILENAME extra of the LOADED broadcast in
      // AudioCacheServiceReceiver, so the two must stay equal.
      mAudioCacheService.setCurrentAudioCache("Audio272689_cache.dat");
      if (isInPodcastMode())
      {
        if ((mService != null) && (mPlaylist != null))
        {
          Playlist servicePlaylist = mService.getPlaylist();
          // The player service is told to use the cache only while it is playing this activity's
          // playlist, so another playlist's playback is not switched over.
          if (mPlaylist.hasSameIds(servicePlaylist))
          {
            mService.setUseAudioCache(true);
          }
        }

        PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
        if (podcastAdapter != null)
        {
          podcastAdapter.setAudioCache(mAudioCacheService);
        }

        refreshAudioCache();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Drops the cache reference and, in podcast mode, takes it away from the adapter so rows
      // stop reading cache status from a service that is gone.
      mBoundToCache = false;
      mAudioCache = null;
      if (isInPodcastMode())
      {
        PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
        if (podcastAdapter != null)
        {
          podcastAdapter.setAudioCache(null);
        }
      }
    }
  };

  /**
   * Switches for the context menu entries and the options-menu share action; createContextMenu
   * adds an entry only when its switch is on, and onContextItemSelected checks the switch again
   * before acting.
   */
  private boolean             bContextRingtoneEnabled          = true;
  private boolean             bContextNotificationSoundEnabled = true;
  private boolean             bContextAlarmSoundEnabled        = true;
  /**
   * Read by onServiceConnected and initializeList, each of which clears it after playing the first
   * track; onCreate sets it to false.
   */
  private boolean             mAutoplayFirstTrack;
  private boolean             bContextShareEnabled             = true;
  private boolean             bOptionsMenuShareEnabled         = true;

  /**
   * Static and shared by all instances, so its answer for isParentReachable is computed by one
   * object.
   */
  private static AndromoActivity.ParentCheck mParentCheck     = new AndromoActivity.ParentCheck();

  /**
   * Two named preference files; getPreferences() picks AUDIO_PREFS_NAME in audio mode and
   * SOUNDBOARD_PREFS_NAME otherwise, and repeat and shuffle modes live there.
   */
  public static final String  AUDIO_PREFS_NAME            = "org.syroren.trgazimustafakemalataturk.AudioActivity";
  public static final String  SOUNDBOARD_PREFS_NAME       = "org.syroren.trgazimustafakemalataturk.SoundBoardActivity";

  /**
   * The next visibility to apply to the current-time label; the blink runnable shows the label
   * when it is true, hides it when false, and then flips it.
   */
  private boolean             blinkOn                     = false;
  /**
   * Blinks the current-time label while playback is paused; stopTimeBlink stops it and forces the
   * label visible, so the label is never left hidden after a blink ends.
   */
  private Blink               mBlinker                    = new Blink(500, new Runnable() // 0.5 seconds
                                                          {
                                                            @Override
                                                            public void run()
                                                            {
                                                              if (mTimeCurrent != null)
                                                              {
                                                                if (blinkOn)
                                                                    mTimeCurrent.setVisibility(View.VISIBLE);
                                                                else
                                                                  mTimeCurrent.setVisibility(View.INVISIBLE);

                                                                blinkOn = !blinkOn;
                                                              }
                                                            }
                                                          });

  private static final String PLAYLIST              = "PLAYLIST";

  /**
   * Created with the no-argument constructor during construction of the activity on the main
   * thread, so it posts to the main thread's looper; results from the metadata tasks reach the
   * dialogs through it.
   */
  private final Handler  mHandler                 = new Handler();

  /**
   * A once-a-second ticker that copies the service's position into the seek bar and time label. It
   * posts itself again only while the service is playing, so a pause or stop ends the chain, and
   * attachSeekBar or attachCurrentTime start a new one.
   */
  private Runnable       onEverySecond            = new Runnable()
                                                  {
                                                    @Override public void run()
                                                    {
                                                      if (mService != null)
                                                      {
                                                        if (mSeekBar != null)
                                                        {
                                                          int position = mService.getCurrentPosition();
                                                          // -1 from getCurrentPosition means the service has
                                                          // no position to report; the label then shows
                                                          // "0:00".
                                                          if (position != -1)
                                                          {
                                                            mSeekBar.setProgress(position);
                                                            setTimeCurrent(formatCounterString(position));
                                                          }
                                                          else
                                                          {
                                                            mSeekBar.setProgress(position);
                                                            setTimeCurrent(INITIAL_COUNTER_STRING);
                                                          }

                                                          if (mService.isPlaying())
                                                          {
                                                            mSeekBar.postDelayed(onEverySecond, 1000);
                                                          }
                                                        }
                                                        else if (isInRadioMode())
                                                        {
                                                          int position = mService.getCurrentPosition();
                                                          if (position != -1)
                                                          {
                                                            setTimeCurrent(formatCounterString(position));
                                                          }
                                                          else
                                                          {
                                                            setTimeCurrent(INITIAL_COUNTER_STRING);
                                                          }

                                                          if (mService.isPlaying())
                                                          {
                                                            mTimeCurrent.postDelayed(onEverySecond, 1000);
                                                          }
                                                        }
                                                      }
                                                    }
                                                  };

  /**
   * Menu group ids that name the action; createContextMenu puts the track position in the item id,
   * and onContextItemSelected switches on the group id and reads the position back from the item
   * id.
   */
  private static final int    ID_CONTEXT_MENU_RINGTONE              = 1;
  private static final int    ID_CONTEXT_MENU_NOTIFICATION_SOUND    = 2;
  private static final int    ID_CONTEXT_MENU_ALARM_SOUND           = 3;
  private static final int    ID_CONTEXT_MENU_SHARE                 = 4;

  private static final int    ID_CONTEXT_MENU_STOP_PLAYBACK         = 5;
  private static final int    ID_CONTEXT_MENU_TRACK_INFO            = 6;

  /**
   * Ids for the podcast-mode context menu, which covers cache actions and playback control of a
   * single episode.
   */
  private static final int    ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY     = 11;
  private static final int    ID_CONTEXT_MENU_DOWNLOAD              = 12;
  private static final int    ID_CONTEXT_MENU_CANCEL_DOWNLOAD       = 13;
  private static final int    ID_CONTEXT_MENU_STREAM                = 14;
  private static final int    ID_CONTEXT_MENU_PLAY                  = 15;
  private static final int    ID_CONTEXT_MENU_PAUSE                 = 16;
  private static final int    ID_CONTEXT_MENU_STOP                  = 17;
  private static final int    ID_CONTEXT_MENU_REWIND                = 18;
  private static final int    ID_CONTEXT_MENU_DELETE                = 19;

  private static final String SHOWING_TRACK_INFO                                = "SHOWING_TRACK_INFO";

  /**
   * Shown when there is no playback position, before playback and after stop.
   */
  private static final String INITIAL_COUNTER_STRING                            = "0:00";
  /**
   * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for
   * each, and onPrepareDialog fills it or starts the lookup.
   */
  private static final int    DIALOG_LOADING                                    = 1;
  private static final int    DIALOG_TRACK_INFO                                 = 2;
  private static final int    DIALOG_GETTING_TRACK_INFO                         = 3;
  /**
   * Each value is both a request type stored in mPermissionRequestType and the request code given
   * to ActivityCompat.requestPermissions, which is how onRequestPermissionsResult tells ringtone,
   * notification and alarm apart.
   */
  private static final int    REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE           = 1;
  private static final int    REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION       = 2;
  private static final int    REQUEST_WRITE_EXTERNAL_STORAGE_ALARM              = 3;
  /**
   * Request code for the write-settings screen; onActivityResult uses it to resume the pending
   * ringtone request.
   */
  private static final int    SYSTEM_SETTINGS_WRITE_REQUEST                     = 50;

  private static final int    EPISODE_ACTIVITY_RESULT                           = 1;

  /**
   * The display rotation at the time onCreate ran; stays -1 if no display was returned.
   */
  private int                 mOriginalRotation                 = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance, which runs while a configuration change tears
   * the activity down, and cleared in onPause.
   */
  private boolean             mOrientationChanging;

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static ParentCheck, passing "material" as its second argument.
    return mParentCheck.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ACTIVITY_TYPE;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio272689_activity_title);
  }

  @Override
  protected void setContentView()
  {
    // The audio_main layout must supply the recycler view, the contentAdLayout container and the
    // music_controls stub that the rest of the activity looks up.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Overridden with an empty body, so nothing runs here when the user leaves the activity.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    setMediaControlsBackgroundColor(backgroundColor);
    setMediaControlColors(textColor);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * The mode predicates are constant here: audio and music return true, while radio, podcast and
   * soundboard return false. Every branch that tests them therefore takes its music-mode path with
   * these bodies.
   */
  private boolean isInAudioMode()
  {
    return true;
  }

  private boolean isInSoundBoardMode()
  {
    return false;
  }

  private boolean isInMusicMode()
  {
    return isInAudioMode() && (true);
  }

  private boolean isInRadioMode()
  {
    return isInAudioMode() && (false);
  }

  private boolean isInPodcastMode()
  {
    return isInAudioMode() && (false);
  }

  /**
   * Delegates to MathUtils; the result is shown in the seek bar labels, with "0:00" used directly
   * where there is no position.
   */
  private static String formatCounterString(int msec)
  {
    return MathUtils.formatCounterStringFromMillisecs(msec);
  }

  /**
   * Reports whether a service with exactly this class name is among the running services; a null
   * or empty name gives false without asking ActivityManager.
   */
  private boolean isServiceRunning(String serviceClassName)
  {
    if ((serviceClassName == null) || ("".equals(serviceClassName)))
    {
      return false;
    }

    final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    // Integer.MAX_VALUE asks for every running service, so the loop below sees the whole list.
    final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

    for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
    {
      if (serviceClassName.equals(runningServiceInfo.service.getClassName()))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * The radio-mode equivalent of attachSeekBar: with no seek bar, it shows the elapsed time,
   * starts the ticker when playing, and sets the play and pause buttons. It does nothing outside
   * radio mode or when the service plays another playlist.
   */
  private void attachCurrentTime()
  {
    if (isInRadioMode())
    {
      if ((mService != null) && isSamePlaylist())
      {
        if (mService.isAlive())
        {
          // The status text is filled only while the title view is not cached; playTrack and
          // onStop clear mTitle, which makes the next attach fetch the view again and show the
          // service's now-playing text.
          if (mTitle == null)
          {
            setStatusText(mService.getNowPlayingText());
          }

          int position = mService.getCurrentPosition();
          if (position != -1)
          {
            setTimeCurrent(formatCounterString(position));
          }
          else
          {
            setTimeCurrent(INITIAL_COUNTER_STRING);
          }

          if (mService.isPlaying())
          {
            if (mTimeCurrent != null)
            {
              mTimeCurrent.postDelayed(onEverySecond, 1000);
            }
          }
        }
        else
        {
          setTimeCurrent(INITIAL_COUNTER_STRING);
        }

        updatePlayPauseMediaButtons(mService.isPlaying());
      }
    }
  }

  /**
   * Looks the seek bar up again on each call, since onStop nulls the field. It enables the bar
   * only while the service plays this playlist; it then sets the maximum to the duration so
   * progress is in milliseconds, fills both time labels, and starts the ticker when playing.
   */
  private void attachSeekBar()
  {
    mSeekBar = (SeekBar)findViewById(R.id.seekbar);

    if (mSeekBar != null)
    {
      if ((mService != null) && isSamePlaylist())
      {
        mSeekBar.setEnabled(true);

        if (mService.isAlive())
        {
          // With a maximum equal to the duration in milliseconds, a progress value from the ticker
          // or a seek is a position in the same unit and can be passed to seekTo unchanged.
          mSeekBar.setMax(mService.getDuration());

          if (mTitle == null)
          {
            setStatusText(mService.getNowPlayingText());
          }

          // A -1 position resets the bar to 0 and the label to "0:00" instead of showing a
          // negative value.
          int position = mService.getCurrentPosition();
          if (position != -1)
          {
            mSeekBar.setProgress(position);
            setTimeCurrent(formatCounterString(position));
          }
          else
          {
            mSeekBar.setProgress(0);
            setTimeCurrent(INITIAL_COUNTER_STRING);
          }

          int duration = mService.getDuration();
          if (duration != -1)
          {
            setTimeTotal(formatCounterString(duration));
          }
          else
          {
            setTimeTotal(INITIAL_COUNTER_STRING);
          }

          if (mService.isPlaying())
          {
            mSeekBar.postDelayed(onEverySecond, 1000);
          }
        }
        else
        {
          mSeekBar.setProgress(0);
        }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStopTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
          {
            // SeekBar reports programmatic setProgress calls with fromuser false, so the ticker's
            // updates do not cause seeks; only drags by the user reach seekTo.
            if (fromuser && (mService != null))
            {
              if (isSamePlaylist()) // Can't seek non-current items.
              {
                mService.seekTo(progress);
              }

              // The label follows the thumb even when seeking is refused, so the user sees the
              // time being dragged to.
              setTimeCurrent(formatCounterString(progress));
            }
          }
        });

        // mService is known to be non-null in this branch; the play and pause buttons are set from
        // the service's state here, with updatePlayPauseMediaButtons showing Play when the playing
        // playlist is another one.
        updatePlayPauseMediaButtons(mService.isPlaying());
      }
      else
      {
        // Without a service, or while it plays another playlist, the bar is disabled so it cannot
        // be dragged.
        mSeekBar.setEnabled(false);
      }
    }
  }

  /**
   * Compares only the playlists' ids, so the result is true when the service holds this playlist
   * or a copy with the same ids; false when either side is missing.
   */
  private boolean isSamePlaylist()
  {
    return (mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist());
  }

  /**
   * mBinding stops repeated onStart calls from binding twice while the first bind is still
   * pending. BIND_AUTO_CREATE creates the service if it is not running, and the START action and
   * player type travel in the bind intent.
   */
  private void bindToAudioService()
  {
    if (!mBound && !mBinding)
    {
      mBinding = true;

      Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.audio.action.START", null, this, AudioService.class);
      intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", mPlayerType);

      bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Unbinds once connected or while a bind is still pending. The flags are cleared so the next
   * onStart can bind again.
   */
  private void unbindFromAudioService()
  {
    if (mBound || mBinding)
    {
      this.unbindService(mConnection);
      mBound = false;
      mBinding = false;
    }
  }

  /**
   * Binds the audio cache service, with the same pending-bind guard as the player binding;
   * mAudioCacheConnection receives the service.
   */
  private void bindToAudioCache()
  {
    if (!mBoundToCache && !mBindingToCache)
    {
      mBindingToCache = true;

      Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Only a completed binding is undone; while a bind is still pending the flags are left as they
   * are.
   */
  private void unbindFromAudioCache()
  {
    if (mBoundToCache)
    {
      this.unbindService(mAudioCacheConnection);
      mBoundToCache = false;
      mBindingToCache = false;
    }
  }

  /**
   * Subscribes to the player service's state, now-playing text, position, track and error
   * broadcasts. The null check makes repeated onStart calls register only once, and
   * unregisterAudioServiceReceiver resets the field so the next onStart registers again.
   */
  private void registerAudioServiceReceiver()
  {
    if (mAudioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.NOW_PLAYING_TEXT_CHANGED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.POSITION_CHANGED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.TRACK_CHANGED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.broadcast.ERROR");
                   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mAudioServiceReceiver = new AudioServiceReceiver();
      if (mAudioServiceReceiver != null)
        registerReceiver(mAudioServiceReceiver, intentFilter);
    }
  }

  private void unregisterAudioServiceReceiver()
  {
    if (mAudioServiceReceiver != null)
    {
      unregisterReceiver(mAudioServiceReceiver);
      mAudioServiceReceiver = null;
    }
  }

  /**
   * Subscribes to the cache service's download, status, deletion, load, cancel and error
   * broadcasts, with the same register-once guard as the other receivers.
   */
  private void registerAudioCacheServiceReceiver()
  {
    if (mAudioCacheServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DOWNLOADED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.STATUS_CHANGE");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ALREADY_IN_CACHE");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DELETED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.LOADED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.CANCELLED");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ERROR");
                   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (mAudioCacheServiceReceiver != null)
        registerReceiver(mAudioCacheServiceReceiver, intentFilter);
    }
  }

  private void unregisterAudioCacheServiceReceiver()
  {
    if (mAudioCacheServiceReceiver != null)
    {
      unregisterReceiver(mAudioCacheServiceReceiver);
      mAudioCacheServiceReceiver = null;
    }
  }

  /**
   * Subscribes to the two outcomes SetRingtoneService broadcasts: success and error.
   */
  private void registerSetRingtoneReceiver()
  {
    if (mSetRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_SET");
                   intentFilter.addAction("org.syroren.trgazimustafakemalataturk.SetRingtoneService.ERROR");
                   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mSetRingtoneReceiver = new SetRingtoneReceiver();
      if (mSetRingtoneReceiver != null)
        registerReceiver(mSetRingtoneReceiver, intentFilter);
    }
  }

  private void unregisterSetRingtoneReceiver()
  {
    if (mSetRingtoneReceiver != null)
    {
      unregisterReceiver(mSetRingtoneReceiver);
      mSetRingtoneReceiver = null;
    }
  }

  /**
   * Starts the metadata lookup for the track info dialog and is called from onPrepareDialog while
   * the progress dialog is shown. Shoutcast items query the stream's 7.html page through
   * SevenTask; other items read tag metadata with MediaMetadataTask, or AssetMediaMetadataTask for
   * bundled assets. Each path ends by clearing mGettingTrackInfo and showing DIALOG_TRACK_INFO,
   * or, for a null item, by dismissing the progress dialog with a toast.
   */
  private void getTrackInfo(final AudioItem audioItem)
  {
    //noinspection ConstantConditions
    if (audioItem != null)
    {
      // Streams flagged as shoutcast have no tags to read, so their info comes from the server's
      // status page instead.
      if (audioItem.getTrackType().isShoutcast())
      {
        // A source that already failed with bad data or a bad URL is not queried again; the else
        // branch shows the dialog at once with only the title and description.
        if (canTry7Html(audioItem.getFile()))
        {
          mGettingTrackInfo = audioItem;

          SevenTask.Listener sevenTaskListener = new SevenTask.Listener()
          {
            @Override
            public void onCompleted(SevenData sevenData)
            {
              // showShoutcastTrackInfo posts to the main thread, so completion may arrive on any
              // thread.
              showShoutcastTrackInfo(audioItem, sevenData);
            }

            @Override
            public void onError(String html, int errorCode)
            {
              // Remember the source whose 7.html could not be used.
              switch (errorCode)
              {
                // Only bad data and a bad URL record the source as unusable, so canTry7Html skips
                // it next time. Other error codes leave it open to another try.
                case SevenTask.ERROR_BAD_DATA:
                case SevenTask.ERROR_BAD_URL:
                {
                  mLastBad7Html = html;
                  break;
                }
              }
            }
          };

          // Stored before execute so a cancel of the progress dialog during the lookup can reach
          // the task.
          SevenTask sevenTask = new SevenTask(sevenTaskListener);
          mTrackInfoMetadataTask = sevenTask;
            sevenTask.execute(audioItem.getFile());
        }
        else
        {
          //noinspection ConstantConditions
          showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
        }
      }
      else
      {
        // Recorded so the lookup can be repeated from the saved instance state if the activity
        // restarts while it runs.
        mGettingTrackInfo = audioItem;

        MediaMetadataTaskCompletedListener mediaMetadataTaskListener = new MediaMetadataTaskCompletedListener()
        {
          @Override
          public void onCompleted(MediaMetadata mediaMetadata)
          {
            // The progress dialog is removed, not just dismissed, so the next showDialog builds a
            // fresh one and onPrepareDialog starts a new lookup.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            mGettingTrackInfo = null;

            mTrackInfoTitle = audioItem.getTitle();
            // A null result still opens the dialog, with artist, album and year empty, which hides
            // those sections.
            if (mediaMetadata != null)
            {
              mTrackInfoArtist      = mediaMetadata.getArtist();
              mTrackInfoAlbum       = mediaMetadata.getAlbum();
              mTrackInfoYear        = mediaMetadata.getYear();
            }
            else
            {
              mTrackInfoArtist      = "";
              mTrackInfoAlbum       = "";
              mTrackInfoYear        = "";
            }
            // Tag metadata has no shoutcast summary, so that section is always hidden on this
            // path.
            mTrackInfoShoutcast       = "";
            mTrackInfoDescription     = audioItem.getDescription();
            mTrackInfoScrollY = 0;
            mShowingTrackInfo = true;
            mTrackInfoMetadataTask = null;

            showDialog(DIALOG_TRACK_INFO);

            //noinspection ConstantConditions
            AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Show Track Info", "MediaMetadata", null);
          }
        };

        // Bundled assets are opened through the asset manager, not by path.
        if (audioItem.isAsset())
        {
          try
          {
            AssetMediaMetadataTask assetMediaMetadataTask = new AssetMediaMetadataTask(mediaMetadataTaskListener);
            mTrackInfoMetadataTask = assetMediaMetadataTask;

            // Asset names are relative to the playlist folder: folder
            // "Audio272689/playlist_755500_703063_272689" with file "a.mp3" opens
            // "Audio272689/playlist_755500_703063_272689/a.mp3"; an empty or null folder leaves
            // the name as it is.
            String filename = audioItem.getFile();
            String folder = mPlaylist.getFolder();
            if ((folder != null) && !("".equals(folder)))
              filename = folder + "/" + filename;

            // openFd throws IOException when the asset cannot be opened as a file descriptor,
            // which lands in the catch below.
            assetMediaMetadataTask.execute(getAssets().openFd(filename));
          }
          catch (IOException e)
          {
            // On failure the dialog still opens, posted to the main thread, with only the item's
            // title and description, and analytics record the failure separately.
            e.printStackTrace();

            mTrackInfoMetadataTask = null;
            mGettingTrackInfo = null;

            if (mHandler != null)
            {
              mHandler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  mGettingTrackInfo = null;
                  mTrackInfoMetadataTask = null;

                  mTrackInfoTitle = audioItem.getTitle();
                  mTrackInfoArtist = "";
                  mTrackInfoAlbum  = "";
                  mTrackInfoYear   = "";
                  mTrackInfoShoutcast = "";
                  mTrackInfoDescription = audioItem.getDescription();
                  mTrackInfoScrollY = 0;
                  mShowingTrackInfo = true;

                  showDialog(DIALOG_TRACK_INFO);

                  AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AssetFileDescriptor)", null);
                }
              });
            }
          }
        }
        else
        {
          MediaMetadataTask mediaMetadataTask = new MediaMetadataTask(mediaMetadataTaskListener);
          mTrackInfoMetadataTask = mediaMetadataTask;
          mediaMetadataTask.execute(audioItem.getFile());
        }
      }
    }
    else
    {
      // With no item to look up, the progress dialog is removed and a toast explains; posting
      // keeps the removal on the main thread.
      if (mHandler != null)
      {
        mHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio272689.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }

      //noinspection ConstantConditions
      AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)", null);
    }
  }

  /**
   * Starts the paused-state blinking of the current-time label; called on connect and on Paused
   * broadcasts when the service plays this playlist.
   */
  private void startTimeBlink()
  {
    if (mBlinker != null)
    {
      mBlinker.start();
    }
  }

  /**
   * Stops blinking and forces the label visible, because the blink may have stopped while the
   * label was hidden.
   */
  private void stopTimeBlink()
  {
    if ((mBlinker != null) && (mTimeCurrent != null))
    {
      mBlinker.stop();
      mTimeCurrent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Exactly one of Play and Pause is visible. Pause shows only when the service is playing this
   * playlist; playback of another playlist shows Play, so pressing it switches playback to this
   * list.
   */
  private void updatePlayPauseMediaButtons(boolean isPlaying)
  {
    boolean isPlayingHere = isPlaying && isSamePlaylist();

    if (mPlayButton == null)
    {
      mPlayButton = (ImageButton)findViewById(R.id.play);
    }

    if (mPlayButton != null)
    {
      if (isPlayingHere)
        mPlayButton.setVisibility(View.GONE);
      else
        mPlayButton.setVisibility(View.VISIBLE);
    }

    if (mPauseButton == null)
    {
      mPauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (mPauseButton != null)
    {
      if (isPlayingHere)
        mPauseButton.setVisibility(View.VISIBLE);
      else
        mPauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Makes the given position current, looks up its item in the adapter, hands this playlist to the
   * service and sends a play intent with the track index. It does nothing more when no item exists
   * there or the service reference is null. Clearing mTitle makes the next status update find the
   * title view again.
   */
  private void playTrack(int position)
  {
    if (mPlaylist != null)
    {
      mPlaylist.setCurrentTrack(position);
    }

    AudioItem audioItem = null;

    // The item comes from the installed adapter, so a position outside the adapter's range yields
    // no item and nothing is played.
    if (isInPodcastMode())
    {
      PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
      if (podcastAdapter != null)
        audioItem = (AudioItem)podcastAdapter.getItem(position);
    }
    else
    {
      AudioAdapter audioAdapter = (AudioAdapter)mRecyclerView.getAdapter();
      if (audioAdapter != null)
        audioItem = (AudioItem)audioAdapter.getItem(position);
    }

    if (audioItem != null)
    {
      if (mService != null)
      {
        // The service's playlist is replaced before the play intent is sent, so the track index in
        // the intent refers to this activity's list.
        mService.setPlaylist(mPlaylist);
        mService.setPlayerType(mPlayerType);
        mService.setUseAudioCache(isInPodcastMode());

        // The action and class come from the service object, so the intent goes to the same
        // service class that answered the binding.
        Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
        intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", position);

        // In podcast mode a saved resume position for the file is passed along; a negative value
        // from getSeek means none is stored, and playback starts from the beginning.
        if (isInPodcastMode() && (mAudioCacheService != null))
        {
          int seek = mAudioCacheService.getSeek(audioItem.getFile());
          if (seek >= 0)
          {
            intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.SEEK_TO", seek);
          }
        }

        startService(intent);

        mTitle = null;

        // mService can be non-null while unbound, since unbinding keeps the reference; in that
        // case the same intent is used to bind again, and onServiceConnected attaches the seek
        // bar. When still bound, it is attached now.
        if (!mBound)
        {
          mBinding = true;
          this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          attachSeekBar();
        }
      }
    }
  }

  /**
   * The intent carries only the action and file name, so the playlist is handed over through the
   * manager's static setter before the service is started; the manager answers with
   * PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.action.SAVE",
                               null, this, Audio272689_PlaylistManager.class);

    intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILENAME",  "Audio272689_playlist.json");

    Audio272689_PlaylistManager.setPlaylist(mPlaylist);
    startService(intent);
  }

  /**
   * Asks the playlist manager to read the saved playlist file, passing the maximum age the saved
   * copy may have; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillisecs)
  {
    Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.action.LOAD",
                               null, this, Audio272689_PlaylistManager.class);

    intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILENAME",  "Audio272689_playlist.json");
    intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.MAX_AGE_MILLISECS",   maxAgeMillisecs);

    startService(intent);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track arrays and expand its remote
   * entries, then save the result; PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the
   * progress shown here.
   */
  private void expandRemotePlaylistItems()
  {
    Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.action.EXPAND",
                               null, getApplicationContext(), Audio272689_PlaylistManager.class);

    // The builder gets only the folder and modes; the items come from the array ids put in the
    // intent, which the manager reads.
    Playlist playlist = new Playlist.Builder(this)
                                        .setFolder("Audio272689/playlist_755500_703063_272689")
                                        .setPlaybackMode(getPlaybackMode())
                                        .setPlaylistMode(getPlaylistMode())
                                        .setRepeatMode(getRepeatMode())
                                        .setActivityClassName(getActivityClassNameForPlaylist())
                                    .build();
    if (playlist != null)
    {
      Audio272689_PlaylistManager.setPlaylist(playlist);

      intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio272689_track_files);
      intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio272689_track_titles);
      intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio272689_track_descriptions);
      intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio272689_track_types);
      intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.FILENAME",  "Audio272689_playlist.json");
      // The manager writes the expanded playlist to the same file name loadPlaylist reads, so the
      // next load can use it.
      intent.putExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);

      startService(intent);
      startProgress();
    }
    else
    {
      // If no playlist can be built, the list is still set up with whatever mPlaylist currently
      // holds.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      initializeList();
    }
  }

  /**
   * Installs the adapter for the current mode on first call and only swaps the playlist and cache
   * into it on later calls, so loading, expanding and adopting can call it repeatedly. It then
   * scrolls to the saved list position and, once, autoplays the first track.
   */
  private void initializeList()
  {
    if (mRecyclerView != null)
    {
      if (mRecyclerView.getAdapter() == null)
      {
        if (isInPodcastMode())
          mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio272689));
        else
          mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio272689));
      }
      else
      {
        if (isInPodcastMode())
        {
          PodcastAdapter podcastAdapter = (PodcastAdapter)mRecyclerView.getAdapter();
          if (podcastAdapter != null)
          {
            podcastAdapter.setPlaylist(mPlaylist);

            if (mAudioCacheService != null)
              podcastAdapter.setAudioCache(mAudioCacheService);
          }
        }
        else
        {
          AudioAdapter audioAdapter = (AudioAdapter)mRecyclerView.getAdapter();
          if (audioAdapter != null)
          {
            audioAdapter.setPlaylist(mPlaylist);
          }
        }
      }

      setListPositionFromPrefs();

      if (mAutoplayFirstTrack && (mPlaylist != null) && (mService != null))
      {
        Playlist servicePlaylist = mService.getPlaylist();
        boolean isSamePlaylist = mPlaylist.hasSameIds(servicePlaylist);

        // Autoplay starts only when the service is stopped, or paused on a different playlist; a
        // pause of this playlist is left for the user to resume.
        if (mService.isStopped() || (mService.isPaused() && !isSamePlaylist))
        {
          playTrack(0);
        }
        mAutoplayFirstTrack = false;
      }
    }
  }

  /**
   * Resets the seek bar and time label to the start; used when the service reports Stopped.
   */
  private void stopSeekBar()
  {
    if (mSeekBar == null)
    {
      mSeekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (mSeekBar != null)
    {
      mSeekBar.setProgress(0);
    }

    setTimeCurrent(INITIAL_COUNTER_STRING);
  }

  /**
   * Stores the text before touching the view, so the text is kept for the instance bundle even
   * when the title view is missing.
   */
  private void setStatusText(String text)
  {
    mStatusText = text;

    if (mTitle == null)
        mTitle = (TextView)findViewById(R.id.track_title);

    if (mTitle != null)
    {
      mTitle.setText(text);
    }
  }

  /**
   * Both label setters look their view up lazily and skip it silently when the layout lacks it.
   */
  private void setTimeCurrent(String text)
  {
    if (mTimeCurrent == null)
        mTimeCurrent = (TextView)findViewById(R.id.time_current);

    if (mTimeCurrent != null)
    {
      mTimeCurrent.setText(text);
    }
  }

  private void setTimeTotal(String text)
  {
    if (mTimeTotal == null)
        mTimeTotal = (TextView)findViewById(R.id.time_total);

    if (mTimeTotal != null)
    {
      mTimeTotal.setText(text);
    }
  }

  /**
   * A negative position, such as RecyclerView.NO_POSITION, is ignored. In podcast mode a click
   * reopens this activity with the track index after an interstitial ad; otherwise it plays the
   * track here.
   */
  @Override
  public void itemClicked(int position)
  {
    if (position >= 0)
    {
      if (isInPodcastMode())
      {
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of this activity on the stack receive
        // the intent instead of piling up another; the playlist goes over through the manager's
        // static setter.
        Intent intent = new Intent(this, Audio272689.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Audio272689_PlaylistManager.setPlaylist(mPlaylist);
        AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
      }
      else
      {
        playTrack(position);

        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
        AnalyticsUtils.trackUserEvent(getActivityTypeForAnalytics(), "Play", "Audio272689", null);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the media control buttons. Play, pause and stop go to the service as start-service
   * intents. Previous and next go to the service only when it plays this playlist; otherwise they
   * just move the local playlist's current track and redraw the list.
   */
  @Override
  public void onClick(View button)
  {
    if (button != null)
    {
      int id = button.getId();

      if (id == R.id.play)
      {
        if (mService != null)
        {
          mService.setPlaylist(mPlaylist);
          mService.setPlayerType(mPlayerType);
          Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
          // Plays the playlist's current track, or track 0 when there is no playlist.
          intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentTrack() : 0);
          intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", mPlayerType);
          startService(intent);

          AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
          AnalyticsUtils.trackUserEvent(getActivityTypeForAnalytics(), "Play", "Audio272689", null);
        }
      }
      else if (id == R.id.pause)
      {
        if (mService != null)
        {
          Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (mService != null)
        {
          Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isSamePlaylist())
        {
          Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
          startService(intent);
        }
        else
        {
          // Moving the cursor without the service lets the user choose a track before pressing
          // Play; notifyDataSetChanged redraws the highlighted row.
          if (mPlaylist != null)
          {
            mPlaylist.goToPreviousTrack();

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isSamePlaylist())
        {
          Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
          startService(intent);
        }
        else
        {
          if (mPlaylist != null)
          {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and switches
        // to SEQUENTIAL.
        if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        cycleRepeatMode();
      }
    }
  }

  /**
   * Makes the service adopt a playlist just read or expanded by the playlist manager without
   * losing what it is playing. When the service's playlist differs from mPlaylist in more than
   * player state but has the same ids as the new one, the service's current item is located in the
   * new playlist and made current there. The service's player state is then copied, and finally
   * the service adopts the new playlist.
   */
  private void synchronizeWithService(Playlist playlistFromFile)
  {
    if ((mService != null) && (playlistFromFile != null))
    {
      Playlist playlistFromService = mService.getPlaylist();
      if (playlistFromService != null)
      {
        Playlist.logOutGuts(playlistFromFile, playlistFromService);

        if (!playlistFromService.equalsIgnorePlayerState(mPlaylist))
        {
          // A different playlist, possibly from another app, is left alone.
          if (!playlistFromService.hasSameIds(playlistFromFile))
          {
            return;
          }

          // The service's own track index is trusted only when the item at that index is the file
          // the service is actually playing.
          int trackOfService = playlistFromService.getCurrentTrack();
          if ((trackOfService == -1) || !AudioItem.haveSameFile(playlistFromService.getItem(trackOfService), mService.getCurrentItem()))
          {
            // Locate the service's current item in the file playlist.
            AudioItem serviceItem = mService.getCurrentItem();
            if (serviceItem != null)
            {
              // The lookup tries an equal item first and then any item with the same file. For
              // example, if the service plays track 3 but expansion moved that file to position 5,
              // find or findByFile returns 5 and the new playlist's current track becomes 5.
              trackOfService = playlistFromFile.find(serviceItem);
              if (trackOfService == -1)
              {
                trackOfService = playlistFromFile.findByFile(serviceItem.getFile());
              }
            }
            else
            {
              trackOfService = -1;
            }
          }

          // A lookup that found nothing returns -1, which isValidTrack rejects, leaving the new
          // playlist's current track as it was.
          if (playlistFromFile.isValidTrack(trackOfService))
          {
            playlistFromFile.setCurrentTrack(trackOfService);
          }
        }

        // In any case, set the playlist player state to that of the service.
        playlistFromFile.setPlayerState(mService.getState());
      }

      // Replace current service playlist with file playlist, so we don't have
      // to keep synching with it.
      mService.setPlaylist(playlistFromFile);
      mService.setPlayerType(mPlayerType);
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty, and the path the cache
   * service gives for that name exists on disk.
   */
  private boolean cacheFileExists(String fileName)
  {
    return (mAudioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
        (new File(mAudioCacheService.getCacheFilePath(fileName))).exists();
  }

  /**
   * A download counts as in progress while it is queued or downloading; without a cache service
   * the answer is false.
   */
  private boolean isDownloadingOrQueued(String fileName)
  {
    if (mAudioCacheService != null)
    {
      CacheItem.Status status = mAudioCacheService.getStatus(fileName);
      return (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
    }
    return false;
  }

  private boolean isDownloading(String fileName)
  {
    return (mAudioCacheService != null) && (mAudioCacheService.getStatus(fileName) == CacheItem.Status.DOWNLOADING);
  }

  /**
   * A null source is never tried; otherwise only the one remembered failed source is refused.
   */
  private boolean canTry7Html(String sevenUri)
  {
    return (sevenUri != null) && !sevenUri.equals(mLastBad7Html);
  }

  /**
   * A download may start unless the file is queued, downloading, downloaded or playing; any other
   * status, including a null one for an unknown file, allows it. Without the cache service nothing
   * can be downloaded.
   */
  private boolean canDownload(String fileName)
  {
    if (mAudioCacheService != null)
    {
      CacheItem.Status status = mAudioCacheService.getStatus(fileName);
      return (status != CacheItem.Status.QUEUED) &&
             (status != CacheItem.Status.DOWNLOADING) &&
             (status != CacheItem.Status.DOWNLOADED) &&
             (status != CacheItem.Status.PLAYING);
    }
    return false;
  }

  /**
   * Streaming is offered unless the file is already streaming, downloading, downloaded or playing;
   * queued files may still be streamed.
   */
  private boolean canStream(String fileName)
  {
    if (mAudioCacheService != null)
    {
      CacheItem.Status status = mAudioCacheService.getStatus(fileName);
      return (status != CacheItem.Status.STREAMING) &&
             (status != CacheItem.Status.DOWNLOADING) &&
             (status != CacheItem.Status.DOWNLOADED) &&
             (status != CacheItem.Status.PLAYING);
    }
    return false;
  }

  /**
   * Audio mode uses AUTOMATIC playback, which the Playlist gets at build time in onCreate and
   * expandRemotePlaylistItems.
   */
  private Playlist.PlaybackMode getPlaybackMode()
  {
    return isInAudioMode() ? Playlist.PlaybackMode.AUTOMATIC : Playlist.PlaybackMode.MANUAL;
  }

  /**
   * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * string is not a RepeatMode name, and since it never returns null, a null result means only
   * that getPreferences returned null.
   */
  private Playlist.RepeatMode getRepeatModeFromPrefs()
  {
    SharedPreferences prefs = getPreferences();
    return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * Radio and podcast modes always use OFF. Other modes use the preference, then the playlist's
   * mode, then the service's, then OFF, in that order.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    if (isInRadioMode() || isInPodcastMode())
    {
      mode = Playlist.RepeatMode.OFF;
    }
    else
    {
      mode = getRepeatModeFromPrefs();

      if (mode == null)
      {
        if (mPlaylist != null)
        {
          mode = mPlaylist.getRepeatMode();
        }
        else if (mService != null)
        {
          mode = mService.getRepeatMode();
        }
        else
        {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }

    return mode;
  }

  /**
   * commit writes synchronously, so the mode is on disk before this method returns.
   */
  private void saveRepeatModeToPrefs(Playlist.RepeatMode repeatMode)
  {
    SharedPreferences prefs = getPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
  }

  private Playlist.PlaylistMode getPlaylistModeFromPrefs()
  {
    SharedPreferences prefs = getPreferences();
    return (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Only music mode reads the preference; every other mode is SEQUENTIAL. The playlist, service
   * and SEQUENTIAL fallbacks apply when the preference read gives null.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    Playlist.PlaylistMode   mode = null;

    mode = isInMusicMode() ? getPlaylistModeFromPrefs() : Playlist.PlaylistMode.SEQUENTIAL;

    if (mode == null)
    {
      if (mPlaylist != null)
      {
        mode = mPlaylist.getPlaylistMode();
      }
      else if (mService != null)
      {
        mode = mService.getPlaylistMode();
      }
      else
      {
        mode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode)
  {
    SharedPreferences prefs = getPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE, playlistMode.name());
        editor.commit();
      }
    }
  }

  /**
   * In music mode the new mode goes to the local playlist and to the service's playlist; shuffle
   * generates a new order locally, and the service copies that order so both play the same
   * sequence, shuffling on its own only if there is no local playlist or copySequence returns
   * false. Radio mode stores the mode without shuffling or touching the indicator; other modes do
   * nothing.
   */
  private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage)
  {
    if (isInMusicMode())
    {
      if (mPlaylist != null)
      {
        mPlaylist.setPlaylistMode(playlistMode);
        if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
        {
          mPlaylist.shuffleSequence();
        }
      }

      Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
        servicePlaylist.setPlaylistMode(playlistMode);
        if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
        {
          if ((mPlaylist == null) || !servicePlaylist.copySequence(mPlaylist))
          {
            servicePlaylist.shuffleSequence();
          }
        }
      }

      setShuffleIndicator(playlistMode);
      // Persisted so the next getPlaylistMode and the next playlist build start in this mode.
      savePlaylistModeToPrefs(playlistMode);

      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
        statusToast(toastMessage);
      }
    }
    else if (isInRadioMode())
    {
      if (mPlaylist != null)
      {
        mPlaylist.setPlaylistMode(playlistMode);
      }

      Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
        servicePlaylist.setPlaylistMode(playlistMode);
      }

      savePlaylistModeToPrefs(playlistMode);

      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
        statusToast(toastMessage);
      }
    }
  }

  /**
   * SHUFFLE keeps the current shuffle icon and tints it active; SEQUENTIAL and any other mode
   * reload the icon and tint it dimmed.
   */
  private void setShuffleIndicator(Playlist.PlaylistMode playlistMode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      switch (playlistMode)
      {
        case SEQUENTIAL:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE:
        {
          imageButton.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
   * dimmed for OFF and active for ALL_TRACKS.
   */
  private void setRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (repeatMode)
      {
        case OFF:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Pushes the mode to the service and the playlist, whichever exist, then updates the indicator
   * and the preference, and shows the toast only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (mService != null)
    {
      mService.setRepeatMode(repeatMode);
    }

    if (mPlaylist != null)
    {
      mPlaylist.setRepeatMode(repeatMode);
    }

    setRepeatIndicator(repeatMode);

    saveRepeatModeToPrefs(repeatMode);

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      statusToast(toastMessage);
    }
  }

  /**
   * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
   */
  private void cycleRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getRepeatMode();

    switch (repeatMode)
    {
      case OFF:
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      }
      case ONE_TRACK:
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      }
      case ALL_TRACKS:
      {
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  /**
   * Draws both indicators from the effective modes; called after connecting and after a playlist
   * arrives, when the fallbacks in the getters can change.
   */
  private void initializeIndicators()
  {
    setShuffleIndicator(getPlaylistMode());
    setRepeatIndicator(getRepeatMode());
  }

  /**
   * Empty or null messages are skipped; otherwise the single shared Toast gets the new text and is
   * shown again.
   */
  private void statusToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (mToast == null)
      {
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (mToast != null)
      {
        mToast.setText(message);
        mToast.show();
      }
    }
  }

  /**
   * Picks the named preference file for the mode; list position uses the activity's own private
   * preferences through getPreferences(int) instead.
   */
  private SharedPreferences getPreferences()
  {
    return isInAudioMode() ? getSharedPreferences(AUDIO_PREFS_NAME, Activity.MODE_PRIVATE) : getSharedPreferences(SOUNDBOARD_PREFS_NAME, Activity.MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row and, with a playlist, its player state and current track in
   * the activity's private preferences. If rows 3 and 4 are on screen and only row 4 is fully
   * visible, 4 is stored.
   */
  private void saveListPositionToPrefs()
  {
    if (mLayoutManager != null)
    {
      // NO_POSITION comes back when no row is fully visible, as with an empty list, and is stored
      // as 0.
      int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt   ("listIndex", index);
          if (mPlaylist != null)
          {
            editor.putString("playerState", mPlaylist.getPlayerState().name());
            editor.putInt   ("currentTrack", mPlaylist.getCurrentTrack());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Only the list index is read back; the stored player state and current track are not used by
   * this method.
   */
  private void setListPositionFromPrefs()
  {
    SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);

      if (mLayoutManager != null)
        mLayoutManager.scrollToPosition(index);
    }
  }

  /**
   * A phone type other than PHONE_TYPE_NONE counts as a phone, and so does a missing
   * TelephonyManager; only a device reporting no telephony is treated as not a phone.
   */
  private boolean isPhone()
  {
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Writable only when the external storage state is MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageWriteable()
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      return true;
    }

    return false;
  }

  /**
   * Readable when mounted, read-only included.
   */
  private static boolean isExternalStorageReadable()
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    {
      return true;
    }

    return false;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeAsString(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM:
      {
        return getString(R.string.alarm_sound);
      }
    }

    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Collapses the refresh item's action view and drops any deferred start, so a later
   * onCreateOptionsMenu does not start progress again.
   */
  private void stopProgress()
  {
    if (mRefresh != null)
    {
      MenuItemCompat.collapseActionView(mRefresh);
    }
    mStartProgressWhenActionReady = false;
  }

  /**
   * When the refresh item does not exist yet, the start is remembered and onCreateOptionsMenu
   * calls this again once the item is found.
   */
  private void startProgress()
  {
    if (mRefresh != null)
    {
      mStartProgressWhenActionReady = false;
      MenuItemCompat.expandActionView(mRefresh);
    }
    else
    {
      mStartProgressWhenActionReady = true;
    }
  }

  /**
   * -1 means no background color was supplied, and the control bar keeps its current background.
   */
  private void setMediaControlsBackgroundColor(int backgroundColor)
  {
    if (backgroundColor != -1)
    {
      mediaControlsBackgroundColor = backgroundColor;

      LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
      if (mediaControls != null)
      {
        mediaControls.setBackgroundColor(mediaControlsBackgroundColor);
      }
    }
  }

  /**
   * Sets the colors of every media control. A textColor of -1 takes the primary text color of the
   * toolbar theme, if that theme attribute resolves. The dimmed color derives from the chosen
   * color through the same theme. Shuffle and repeat get the dimmed color here, and
   * initializeIndicators later tints the active one.
   */
  private void setMediaControlColors(int textColor)
  {
    if (textColor == -1)
    {
      int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
        mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else
    {
      mediaControlsColor = textColor;
    }

    // The dimmed color starts equal to the active one, so without a toolbar theme both look the
    // same.
    mediaControlsColorDisabled = mediaControlsColor;
    {
      int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
        mediaControlsColorDisabled = ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, resId), mediaControlsColor);
      }
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(mediaControlsColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(mediaControlsColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(mediaControlsColor);
    }

  }

  /**
   * Builds the dialog fields for a shoutcast item. Only an actual SevenData object, compared by
   * identity with the empty item, adds the song title and a five-line summary: online or offline,
   * current and unique listeners, peak, maximum, and bitrate. Otherwise only the item's own title
   * shows.
   */
  private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData)
  {
    if ((sevenData != null) && (sevenData != SevenData.emptyItem()))
    {
      String eol = System.getProperty("line.separator");
      if (sevenData.getSongTitle().length() > 0)
      {
        // The song title goes under the item title after a blank line, made from two system line
        // separators.
        mTrackInfoTitle = audioItem.getTitle() + eol + eol + sevenData.getSongTitle();
      }
      else
      {
        mTrackInfoTitle = audioItem.getTitle();
      }
      // A non-zero stream status counts as online.
      mTrackInfoShoutcast = ((sevenData.getStreamStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol +
                            getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + eol +
                            getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + eol +
                            getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + eol +
                            getString(R.string.metadata_bitrate, sevenData.getBitrate());
    }
    else
    {
      mTrackInfoTitle = audioItem.getTitle();
      mTrackInfoShoutcast = "";
    }

    // Shoutcast items have no artist, album or year, so those sections are hidden.
    mTrackInfoArtist        = "";
    mTrackInfoAlbum         = "";
    mTrackInfoYear          = "";
    mTrackInfoDescription   = audioItem.getDescription();
  }

  /**
   * Clears the lookup state first, so a cancel of the progress dialog finds no task. Everything
   * touching dialogs runs in the posted runnable on the main thread.
   */
  private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData sevenData)
  {
    mTrackInfoMetadataTask = null;
    mGettingTrackInfo = null;

    if (mHandler != null)
    {
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfoFromSevenData(audioItem, sevenData);
          mTrackInfoScrollY = 0;
          mShowingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // Analytics record whether the source had been marked bad; a source that just failed
          // with bad data or a bad URL is reported as invalid.
          if (canTry7Html(audioItem.getFile()))
          {
            AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Valid 7.html", null);
          }
          else
          {
            //noinspection ConstantConditions
            AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Show Track Info", "Invalid 7.html", null);
          }

        }
      });
    }
  }

  /**
   * Builds the long-press menu for one row. Each entry uses the action id as its group and the row
   * position as its item id. Podcast mode offers cache and playback actions that depend on the
   * cache status and on whether the row is the service's current track. Other modes offer
   * ringtone, notification and alarm sound, and share. Invalid positions get no menu entries.
   */
  @Override
  public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position)
  {
    if ((mPlaylist != null) && mPlaylist.isValidTrack(position))
    {
      AudioItem audioItem = mPlaylist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.getTitle());

        if (isInAudioMode())
        {
          // Track info is offered in audio mode; the item must exist for it, since the lookup
          // needs the item.
          menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (isInPodcastMode())
      {
        if (mAudioCacheService != null)
        {
          // Streamed episodes that are not shoutcast and not yet cached get the download entries;
          // cached or local items fall to the else branch.
          if ((audioItem != null) && audioItem.isStreaming() &&
              !audioItem.isShoutcast() &&
              !mAudioCacheService.isCached(audioItem.getFile()))
          {
            if (mDownloadEnabled && canDownload(audioItem.getFile()))
            {
              // Download-and-play is offered only when the file is not already streaming; plain
              // download is still offered then.
              if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING)
              {
                menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
              }

              menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }

            if (isDownloading(audioItem.getFile()))
            {
              menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }

            if (canStream(audioItem.getFile()))
            {
              menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
            }

            boolean hasSame = ((mService != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
            boolean isCurrentTrack = hasSame && mPlaylist.isCurrentTrack(position);
            if (isCurrentTrack && mService.isPlaying())
                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

            // Stop and rewind apply to the service's current track; for other rows rewind is
            // offered only when a resume position above 0 is stored for the file.
            if (isCurrentTrack && (mService.isPlaying() || mService.isPaused()))
            {
              menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

              if ((mService != null) && (mService.getCurrentPosition() > 0))
                  menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
            else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0)
            {
              menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else
          {
            boolean hasSame = ((mService != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
            boolean isCurrentTrack = hasSame && mPlaylist.isCurrentTrack(position);
            AudioService.State   playerState = mPlaylist.getPlayerState();

            // Play is offered for any row except the current track while it plays.
            if (!isCurrentTrack || (playerState != AudioService.State.Playing))
              menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);

            if (isCurrentTrack)
            {
              if ((playerState == AudioService.State.Playing) || (playerState == AudioService.State.Preparing))
                menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);

              if (playerState != AudioService.State.Stopped)
                menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);

              if ((mService != null) && (mService.getCurrentPosition() > 0))
                menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
            else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0)
            {
              menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }

            if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile()))
              menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }

        if (bContextShareEnabled)
          menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
      else
      {
        // The ringtone entry appears only on devices with telephony; notification and alarm sounds
        // are offered everywhere.
        if (bContextRingtoneEnabled && isPhone())
        {
          menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (bContextNotificationSoundEnabled)
        {
          menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (bContextAlarmSoundEnabled)
        {
          menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (bContextShareEnabled)
          menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }

  }

  /**
   * Reads the track position from the item id and the action from the group id, which
   * createContextMenu set. An item id of -1, or a group not handled here, goes to the superclass.
   * The three sound actions first make sure system settings may be written, then storage
   * permission, before setAsRingtone runs.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean returnValue = true;

    int indexOfTrack = item.getItemId();
    if (indexOfTrack == -1)
    {
      returnValue = super.onContextItemSelected(item);
    }
    else
    {
      switch (item.getGroupId())
      {
        case ID_CONTEXT_MENU_RINGTONE:
        {
          if (bContextRingtoneEnabled)
          {
            // On Android M and later, writing system settings needs the user's approval on a
            // settings screen; askToModifySystemSettings sends the user there and onActivityResult
            // resumes this request.
            if (canModifySystemSettings())
              requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, indexOfTrack);
            else
              askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, indexOfTrack);
          }
          break;
        }
        case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
        {
          if (bContextNotificationSoundEnabled)
          {
            if (canModifySystemSettings())
              requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, indexOfTrack);
            else
              askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, indexOfTrack);
          }
          break;
        }
        case ID_CONTEXT_MENU_ALARM_SOUND:
        {
          if (bContextAlarmSoundEnabled)
          {
            if (canModifySystemSettings())
              requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, indexOfTrack);
            else
              askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, indexOfTrack);
          }
          break;
        }
        case ID_CONTEXT_MENU_SHARE:
        {
          if (bContextShareEnabled)
          {
            Intent intent = createShareIntent(indexOfTrack);
            if (intent != null)
              startActivity(intent);
          }
          break;
        }
        case ID_CONTEXT_MENU_TRACK_INFO:
        {
          if (mPlaylist != null)
          {
            AudioItem audioItem = mPlaylist.getItem(indexOfTrack);
            if (audioItem != null)
            {
              // Only records the item and shows the progress dialog; onPrepareDialog then starts
              // the lookup.
              mGettingTrackInfo = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
        {
          if (mPlaylist != null)
          {
            AudioItem audioItem = mPlaylist.getItem(indexOfTrack);
            if (audioItem != null)
            {
              if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast())
              {
                if (mAudioCacheService != null)
                {
                  // The flags passed are the same as for plain download except the last, which is
                  // true here so the download ends in playback. Without a bound cache service the
                  // same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                  mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true);
                }
                else
                {
                  Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI", audioItem.getFile());
                  intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.AUTOPLAY", true);
                  startService(intent);
                }

                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(getActivityTypeForAnalytics(), "Play", "Audio272689", null);
              }
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_STREAM:
        {
          playTrack(indexOfTrack);
          AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
          AnalyticsUtils.trackUserEvent(getActivityTypeForAnalytics(), "Play", "Audio272689", null);
          break;
        }
        case ID_CONTEXT_MENU_PLAY:
        {
          playTrack(indexOfTrack);
          AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
          AnalyticsUtils.trackUserEvent(getActivityTypeForAnalytics(), "Play", "Audio272689", null);
          break;
        }
        case ID_CONTEXT_MENU_PAUSE:
        {
          if ((mService != null) && (mPlaylist != null))
          {
            // Pause, stop and rewind act only when the service plays this playlist and the row is
            // its current track.
            if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(indexOfTrack))
            {
              mService.setPlayerType(mPlayerType);
              mService.setUseAudioCache(isInPodcastMode());
              startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
        {
          if ((mPlaylist != null) && (mAudioCacheService != null))
          {
            AudioItem audioItem = mPlaylist.getItem(indexOfTrack);
            if (audioItem != null)
            {
              mAudioCacheService.cancelDownload(audioItem.getFile());
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_STOP:
        {
          if ((mService != null) && (mPlaylist != null))
          {
            if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(indexOfTrack))
            {
              mService.setPlayerType(mPlayerType);
              mService.setUseAudioCache(isInPodcastMode());
              startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_REWIND:
        {
          boolean listNeedsRefresh = false;
          if ((mService != null) && (mPlaylist != null))
          {
            if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(indexOfTrack))
            {
              mService.setPlayerType(mPlayerType);
              mService.setUseAudioCache(isInPodcastMode());
              // Rewinding the current track seeks the player to 0 and also zeroes the stored
              // resume position; for other rows only the stored position is reset. The list is
              // redrawn so the row reflects it.
              mService.seekTo(0);
              if (mAudioCacheService != null)
                  mAudioCacheService.setSeek(mPlaylist.getFile(indexOfTrack), 0);
              listNeedsRefresh = true;
            }
            else if (mAudioCacheService != null)
            {
              mAudioCacheService.setSeek(mPlaylist.getFile(indexOfTrack), 0);
              listNeedsRefresh = true;
            }

            if (listNeedsRefresh)
            {
              RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_DOWNLOAD:
        {
          if (mPlaylist != null)
          {
            AudioItem audioItem = mPlaylist.getItem(indexOfTrack);
            if (audioItem != null)
            {
              if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast())
              {
                if (mAudioCacheService != null)
                {
                  // Same as download-and-play with the last flag false, so the file is cached
                  // without starting playback.
                  mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                }
                else
                {
                  Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI", audioItem.getFile());
                  intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        case ID_CONTEXT_MENU_DELETE:
        {
          if (mPlaylist != null)
          {
            AudioItem audioItem = mPlaylist.getItem(indexOfTrack);
            if (audioItem != null)
            {
              if (mAudioCacheService != null)
              {
                // Bound cache service deletes directly; otherwise a DELETE intent carries the file
                // to the service.
                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
              }
              else
              {
                Intent intent = new Intent("org.syroren.trgazimustafakemalataturk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI", audioItem.getFile());
                startService(intent);
              }
            }
          }
          break;
        }
        default:
        {
          returnValue = super.onContextItemSelected(item);
          break;
        }
      }
    }

    return returnValue;
  }

  /**
   * Last step of the ringtone chain: it checks storage, the playlist and the item, refuses
   * shoutcast streams, and sends the item, its folder and the type to SetRingtoneService. A phone
   * ringtone is refused on devices without telephony, while notification and alarm sounds are
   * allowed there. Each failure is reported with a toast.
   */
  private void setAsRingtone(int indexOfTrack, int ringtoneType)
  {
    if (isExternalStorageWriteable())
    {
      if (mPlaylist != null)
      {
        // An out-of-range position gives a null item and the could-not-get-item toast instead of
        // an exception.
        AudioItem audioItem = (mPlaylist.isValidTrack(indexOfTrack)) ? mPlaylist.getItem(indexOfTrack) : null;

        if (audioItem != null)
        {
          if (audioItem.getTrackType().isShoutcast())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (isPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.SetRingtoneService.AUDIO_ITEM",   audioItem);
            intent.putExtra("org.syroren.trgazimustafakemalataturk.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
            intent.putExtra("org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Below Android M no approval is needed, so the answer is true.
   */
  private boolean canModifySystemSettings()
  {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
  }

  /**
   * Stores the pending request and asks whether to open the write-settings screen. OK opens it for
   * this package with SYSTEM_SETTINGS_WRITE_REQUEST, and onActivityResult continues; Cancel, or
   * dismissing the dialog, drops the request.
   */
  private void askToModifySystemSettings(final int requestType, final int requestPosition)
  {
    mPermissionRequestType = requestType;
    mPermissionRequestPosition = requestPosition;

    showMessageOKCancel(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                            switch (which)
                            {
                              case DialogInterface.BUTTON_POSITIVE:
                              {
                                Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI sends the user straight to this app's entry in
                                // the write-settings screen.
                                manageWriteSettings.setData(Uri.parse("package:org.syroren.trgazimustafakemalataturk"));
                                startActivityForResult(manageWriteSettings, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                              }
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                              {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                              }
                            }
                          }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                            mPermissionRequestType = -1;
                            mPermissionRequestPosition = -1;
                          }
                        });
  }

  /**
   * Stores the pending request, then asks for WRITE_EXTERNAL_STORAGE if it is not granted, showing
   * a rationale dialog first when the system says one is due. The request code is the request
   * type, so onRequestPermissionsResult can tell which sound to set. With permission already
   * granted, the sound is set at once and the pending request is cleared.
   */
  private void requestWriteExternalStoragePermission(final int requestType, final int requestPosition)
  {
    mPermissionRequestType = requestType;
    mPermissionRequestPosition = requestPosition;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showMessageOKCancel(getString(R.string.file_save_permission_request),
                       new DialogInterface.OnClickListener()
                       {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {
                           switch (which)
                           {
                             case DialogInterface.BUTTON_POSITIVE:
                             {
                               // Uses the field, not the parameter, as request code; both hold the
                               // same value at this point unless another request overwrote it
                               // while the dialog was open.
                               ActivityCompat.requestPermissions(Audio272689.this,
                                                                       new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                       mPermissionRequestType);
                               break;
                             }
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                             {
                               mPermissionRequestType = -1;
                               mPermissionRequestPosition = -1;
                               break;
                             }
                           }
                         }
                       },
                       new DialogInterface.OnCancelListener()
                       {
                         @Override
                         public void onCancel(DialogInterface dialog)
                         {
                           mPermissionRequestType = -1;
                           mPermissionRequestPosition = -1;
                         }
                       });
      }
      else
      {
         ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                           mPermissionRequestType);
      }
    }
    else
    {
      switch (mPermissionRequestType)
      {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        {
          setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        {
          setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        {
          setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      mPermissionRequestType = -1;
      mPermissionRequestPosition = -1;
    }
  }

  /**
   * A grant for one of the three request types sets that sound for the stored position; a denial
   * does nothing. Every result, handled or passed to super, clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
      {
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
      {
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
      {
        if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    mPermissionRequestType = -1;
    mPermissionRequestPosition = -1;
  }

  /**
   * After the write-settings screen, a granted permission resumes the stored request at the
   * storage-permission step, while a refusal drops it. Other request codes only reach super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == SYSTEM_SETTINGS_WRITE_REQUEST)
    {
      if (canModifySystemSettings())
      {
        if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1))
          requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
      }
      else
      {
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Builds the share text for the options menu. A live service's now-playing text is used unless
   * it is the no-track placeholder, with the file appended in podcast mode or for shoutcast items.
   * Without a live service, the playlist's current item is described instead. If all that gives
   * empty text, the activity title fills the message.
   */
  private Intent createShareIntent()
  {
    String shareText = "";

    if ((mService != null) && mService.isAlive())
    {
      String nowPlayingText = mService.getNowPlayingText();
      if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
      {
        shareText = getString(R.string.listening_to, nowPlayingText);
      }

      AudioItem audioItem = mService.getCurrentItem();
      if ((audioItem != null) && (isInPodcastMode() || audioItem.isShoutcast()))
      {
        if (shareText.length() > 0) shareText = shareText + " ";
        shareText = shareText + audioItem.getFile();
      }
    }
    else if ((mPlaylist != null) && (mPlaylist.getCurrentTrack() != -1))
    {
      shareText = getShareTextForItem(mPlaylist.getCurrentItem());
    }

    if (shareText.length() == 0)
    {
      shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, shareText);
    return intent;
  }

  /**
   * Shares one row's item, falling back to the activity title when the item gives no text. Returns
   * null after a toast when there is no playlist or no item at that position.
   */
  private Intent createShareIntent(int indexOfTrack)
  {
    if (mPlaylist != null)
    {
      AudioItem audioItem = mPlaylist.getItem(indexOfTrack);
      if (audioItem != null)
      {
        String shareText = getShareTextForItem(audioItem);
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    return null;
  }

  /**
   * Formats an item as "title (artist, album, date)", keeping only the parts that are present.
   * With title "Song", artist "A", album "B" and date "D" the text is "Song (A, B, D)"; without
   * the artist it is "Song (B, D)"; with only a date it is "Song (D)". Podcast mode reformats the
   * date with DateHelper and DateUtils, and podcast or shoutcast items get the file appended. An
   * untitled item uses its file name. The result is wrapped in the listening_to string.
   */
  private String getShareTextForItem(AudioItem audioItem)
  {
    String shareText = "";

    if (audioItem != null)
    {
      shareText = audioItem.getTitle();
      if ((shareText != null) && (shareText.length() > 0))
      {
        String  artist = audioItem.getArtist();
        String  album  = audioItem.getAlbum();
        String  date   = audioItem.getDate();

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum  = (album  != null) && (album.length()  > 0);
        boolean hasDate   = (date   != null) && (date.length()   > 0);

        if (hasArtist || hasAlbum || hasDate)
        {
          shareText = shareText + " (";
          if (hasArtist)
          {
            shareText = shareText + artist;

            if (hasAlbum)
              shareText = shareText + ", " + album;
            if (hasDate)
              if (isInPodcastMode())
                shareText = shareText + ", " + DateUtils.formatDateTime(this, DateHelper.parseDate(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              else
                shareText = shareText + ", " + date;
          }
          else if (hasAlbum)
          {
            shareText = shareText + album;
            if (hasDate)
              if (isInPodcastMode())
                shareText = shareText + ", " + DateUtils.formatDateTime(this, DateHelper.parseDate(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              else
                shareText = shareText + ", " + date;
          }
          else if (hasDate)
          {
            if (isInPodcastMode())
              shareText = shareText + DateUtils.formatDateTime(this, DateHelper.parseDate(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            else
              shareText = shareText + date;
          }

          shareText = shareText + ")";
        }

        if (isInPodcastMode() || audioItem.isShoutcast())
        {
          if (shareText.length() > 0) shareText = shareText + " ";
          shareText = shareText + audioItem.getFile();
        }
      }
      else
      {
        String filename = audioItem.getFile();
        shareText = ((filename != null) && (filename.length() > 0)) ? audioItem.getFile() : "";
      }
    }

    return getString(R.string.listening_to, shareText);
  }

  /**
   * Sets up the toolbar, controls and list, restores the track info and status state from the
   * bundle, and obtains the playlist. When the playlist manager is idle, a list with expandable
   * entries is loaded from the saved file, with the result arriving by broadcast; any other list
   * is built here from the track arrays and shown at once. When the manager is already loading or
   * expanding, the activity waits for its broadcast and shows progress while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio272689_activity_title);

    initializeActivity();

    mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes do not alter the recycler's own
    // size, so it can skip relayout of itself on updates.
    mRecyclerView.setHasFixedSize(true);
    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);

    if (mActivityIndex == -1)
    {
      mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
    }

    boolean isShowingTrackInfo = false;
    if (savedInstanceState != null)
    {
      mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A showing dialog or a pending lookup both count as showing track info, which makes the
      // later load use a maximum age of 0.
      isShowingTrackInfo = mShowingTrackInfo;

      mLastBad7Html             = savedInstanceState.getString("LastBad7Html");

      mGettingTrackInfo         = savedInstanceState.getParcelable("GettingTrackInfo");
      if (mGettingTrackInfo != null)
        isShowingTrackInfo = true;

      mTrackInfoTitle           = savedInstanceState.getString("TrackInfoTitle");
      mTrackInfoAlbum           = savedInstanceState.getString("TrackInfoAlbum");
      mTrackInfoArtist          = savedInstanceState.getString("TrackInfoArtist");
      mTrackInfoYear            = savedInstanceState.getString("TrackInfoYear");
      mTrackInfoShoutcast       = savedInstanceState.getString("TrackInfoShoutcast");
      mTrackInfoDescription     = savedInstanceState.getString("TrackInfoDescription");
      mTrackInfoScrollY         = savedInstanceState.getInt("TrackInfoScrollY", 0);

      mStatusText               = savedInstanceState.getString("StatusText");
      // Restored text is put back into the title view at once, before the service reconnects.
      if (mStatusText != null)
        setStatusText(mStatusText);

      mStartProgressWhenActionReady           = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      mNeedRefreshAction                      = savedInstanceState.getBoolean("NeedRefreshAction");
      mPlaylistIsExpandable       = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    mAutoplayFirstTrack = false;

    if (!Audio272689_PlaylistManager.isLoadingOrExpanding(this))
    {
      mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio272689_track_types, R.array.Audio272689_track_files);
      if (mPlaylistIsExpandable)
      {
        mNeedRefreshAction = true;

        // A maximum age of 0 is passed when track info was showing; otherwise a saved playlist up
        // to one day old is accepted.
        loadPlaylist(isShowingTrackInfo ? 0 : MAX_AGE_MILLISECS);
      }
      else
      {
        mPlaylist = new Playlist.Builder(this)
                                    .setFolder("Audio272689/playlist_755500_703063_272689")
                                    .setItems( this,
                                               R.array.Audio272689_track_files,
                                               R.array.Audio272689_track_titles,
                                               R.array.Audio272689_track_descriptions,
                                               R.array.Audio272689_track_types)
                                    .setPlaybackMode(getPlaybackMode())
                                    .setPlaylistMode(getPlaylistMode())
                                    .setRepeatMode(getRepeatMode())
                                    .setActivityClassName(getActivityClassNameForPlaylist())
                                        .build();
        initializeList();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // On a fresh start the flags are recomputed from the arrays; after a restart the bundle
        // already restored them.
        mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio272689_track_types, R.array.Audio272689_track_files);
      }

      if (Audio272689_PlaylistManager.isExpanding(this))
      {
        startProgress();
      }
    }

    // The hardware volume keys then adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Insert the banner ad
    LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.insertBannerAd(this, adContainer, false);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      mOriginalRotation = display.getRotation();

    // Applies the toolbar-theme colors until onToolbarSwatchReady supplies actual toolbar colors.
    setMediaControlColors(-1);
  }

  /**
   * Inflates the music control bar in audio mode and wires every control that exists to onClick;
   * missing controls are skipped, so a layout without some buttons still works.
   */
  private void initializeActivity()
  {
    if (isInAudioMode())
    {
      ViewStub mediaControlsStub = (ViewStub)findViewById(R.id.music_controls);
      if (mediaControlsStub != null)
      {
        mediaControlsStub.setLayoutResource(R.layout.music_controls);
        // View.NO_ID, so the inflated layout keeps its own root id.
        mediaControlsStub.setInflatedId(View.NO_ID);
        if (mediaControlsStub.inflate() == null)
          mediaControlsStub.setVisibility(View.GONE);
      }
    }

    mPlayButton = (mPlayButton == null) ? (ImageButton)findViewById(R.id.play) : mPlayButton;
    if (mPlayButton != null)
    {
      mPlayButton.setOnClickListener(this);
    }

    mPauseButton = (mPauseButton == null) ? (ImageButton)findViewById(R.id.pause) : mPauseButton;
    if (mPauseButton != null)
    {
      mPauseButton.setOnClickListener(this);
    }

    mStopButton = (mStopButton == null) ? (ImageButton)findViewById(R.id.stop) : mStopButton;
    if (mStopButton != null)
    {
      mStopButton.setOnClickListener(this);
    }

    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null)
    {
      imageButton.setOnClickListener(this);
    }
  }

  /**
   * Podcast mode records this class's fixed name; other modes record the runtime class name, which
   * differs only for a subclass.
   */
  private String getActivityClassNameForPlaylist()
  {
    return isInPodcastMode() ? "org.syroren.trgazimustafakemalataturk.Audio272689" : this.getClass().getName();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * When the activity comes back from being stopped with interstitial ads enabled, an expandable
   * playlist is refreshed: an EXPANDED manager status triggers a new expansion, and SAVED triggers
   * a reload with the one-day limit.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (mPlaylistIsExpandable && AdManager.areInterstitialAdsEnabled())
    {
      PlaylistManagerStatus   status = Audio272689_PlaylistManager.getStatus(this);

      if (status == PlaylistManagerStatus.EXPANDED)
      {
        expandRemotePlaylistItems();
      }
      else if (status == PlaylistManagerStatus.SAVED)
      {
        loadPlaylist(MAX_AGE_MILLISECS);
      }
    }
  }

  /**
   * The list position is saved on every pause, so a restart or a reload scrolls back to it.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPositionToPrefs();

    mOrientationChanging = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being torn down for a configuration change; onPause clears the
    // mark.
    mOrientationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds and registers in the order that onStop undoes. attachSeekBar runs here too, using a
   * service reference that is still set when the activity comes back from a stop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

    bindToAudioService();
    registerAudioServiceReceiver();
    registerSetRingtoneReceiver();
    registerPlaylistManagerReceiver();
    attachSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved only when it is expandable and the manager is not already saving or
    // expanding it.
    if (mPlaylistIsExpandable && !Audio272689_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Cancelling with interruption ends the refresh loop at its next isCancelled check, and
    // onPostExecute then skips the redraw.
    if (mRefreshAudioCacheTask != null)
    {
      mRefreshAudioCacheTask.cancel(true);
      mRefreshAudioCacheTask = null;
    }

    unbindFromAudioService();
    unregisterAudioServiceReceiver();
    unregisterSetRingtoneReceiver();
    unregisterPlaylistManagerReceiver();

    // Views are dropped so the next onStart and status update look them up again.
    mTitle = null;
    mSeekBar = null;

    stopProgress();
  }

  /**
   * Saves everything onCreate reads back under the same keys; the description's scroll offset is
   * read from the live dialog view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (mGettingTrackInfo != null)
    {
      outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
    }

    outState.putString("LastBad7Html", mLastBad7Html);

    outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

    if (mShowingTrackInfo && (mTrackInfoView != null))
    {
      View view = mTrackInfoView.findViewById(R.id.scrollview);
      if (view != null)
      {
        mTrackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", mTrackInfoTitle);
    outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
    outState.putString("TrackInfoArtist", mTrackInfoArtist);
    outState.putString("TrackInfoYear", mTrackInfoYear);
    outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
    outState.putString("TrackInfoDescription", mTrackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);

    outState.putString("StatusText", mStatusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Cancels a metadata lookup still running, so it cannot show a dialog on a destroyed activity,
   * and drops the service reference, which unbinding in onStop had kept.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (mTrackInfoMetadataTask != null)
    {
      mTrackInfoMetadataTask.cancel(true);
      mTrackInfoMetadataTask = null;
    }

    mGettingTrackInfo = null;

    mService = null;
  }

  /**
   * Checks the submenu entries that match the current modes before the menu opens. Music mode
   * marks shuffle and repeat, soundboard mode only tells repeat-one from off, and podcast mode
   * shows the jump-to-current-track item only when the service plays this playlist and a current
   * track exists.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (isInMusicMode())
    {
      MenuItem mi = menu.findItem(R.id.shuffle_mode);
      if (mi != null)
      {
        SubMenu sm = mi.getSubMenu();
        if (sm != null)
        {
          mi = sm.findItem((getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
          if (mi != null)
            mi.setChecked(true);
        }
      }

      mi = menu.findItem(R.id.repeat_mode);
      if (mi != null)
      {
        SubMenu sm = mi.getSubMenu();
        if (sm != null)
        {
          int resId = R.id.repeat_mode_off;
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
            case OFF:
            {
              resId = R.id.repeat_mode_off;
              break;
            }
            case ONE_TRACK:
            {
              resId = R.id.repeat_mode_single;
              break;
            }
            case ALL_TRACKS:
            {
              resId = R.id.repeat_mode_all;
              break;
            }
          }

          mi = sm.findItem(resId);
          if (mi != null)
            mi.setChecked(true);
        }
      }
    }
    else if (isInSoundBoardMode())
    {
      MenuItem mi = menu.findItem(R.id.repeat_mode);
      if (mi != null)
      {
        SubMenu sm = mi.getSubMenu();
        if (sm != null)
        {
          int resId = R.id.repeat_mode_off;
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode)
          {
            // Soundboard mode only distinguishes ONE_TRACK; every other mode, ALL_TRACKS included,
            // leaves the off item checked.
            case ONE_TRACK:
            {
              resId = R.id.repeat_mode_single;
              break;
            }
          }

          mi = sm.findItem(resId);
          if (mi != null)
            mi.setChecked(true);
        }
      }
    }
    else if (isInPodcastMode())
    {
      MenuItem mi = menu.findItem(R.id.goto_current_track);
      if (mi != null)
      {
        if ((mPlaylist != null) && (mService != null))
        {
          boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
          int     currentTrack   = mPlaylist.getCurrentTrack();

          mi.setVisible(isSamePlaylist && (currentTrack != -1));
        }
        else
        {
          mi.setVisible(false);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inflates the menu for the current mode, applies the share setting, and keeps the refresh item
   * only when the playlist needs refreshing. A progress start requested before the menu existed is
   * carried out here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    if (isInMusicMode())
    {
      inflater.inflate(R.menu.audio_list_options_menu, menu);
    }
    else if (isInRadioMode())
    {
      inflater.inflate(R.menu.radio_list_options_menu, menu);
    }
    else if (isInPodcastMode())
    {
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
    }
    else
    {
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    }

    if (bOptionsMenuShareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (mNeedRefreshAction)
    {
      // The item is kept in mRefresh so startProgress and stopProgress can expand and collapse its
      // action view later.
      mRefresh = menu.findItem(R.id.refresh);

      if (mStartProgressWhenActionReady)
      {
        startProgress();
      }
    }
    else
    {
      mRefresh = null;
      menu.removeItem(R.id.refresh);
    }

    boolean showIcons = isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled();
    return super.onCreateOptionsMenu(inflater, menu, showIcons);
  }

  /**
   * Builds the two managed dialogs: the track info dialog around a freshly inflated layout, and an
   * indeterminate progress dialog for lookups. Other ids go to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);

        mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(mTrackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                         @Override
                         public void onClick(DialogInterface arg0, int arg1)
                         {
                           // OK and cancel both clear mShowingTrackInfo, so a later restart does
                           // not reopen the dialog.
                           mShowingTrackInfo = false;
                         }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                         @Override
                         public void onCancel(DialogInterface arg0)
                         {
                           mShowingTrackInfo = false;
                         }
                       })
                       .create();

        break;
      }
      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog, for example with Back, cancels the running lookup and
        // removes the dialog so the next request builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface arg0)
          {
            if (mTrackInfoMetadataTask != null)
            {
              mTrackInfoMetadataTask.cancel(true);
              mTrackInfoMetadataTask = null;
              mGettingTrackInfo = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  /**
   * Fills the track info dialog from the mTrackInfo fields each time it is shown. Each optional
   * section, with its heading and line, is shown only for a non-empty value. For the progress
   * dialog this is where the lookup for mGettingTrackInfo begins, which is why onCreate restores
   * that item from the bundle.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO)
    {
      if (mShowingTrackInfo)
      {
        if (mTrackInfoView != null)
        {
          TextView textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            // An empty title falls back to the track_has_no_title string instead of leaving the
            // field blank.
            if ((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0))
            {
              textView.setText(mTrackInfoTitle);
            }
            else
            {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading      = mTrackInfoView.findViewById(R.id.artist_heading);
          View line         = mTrackInfoView.findViewById(R.id.artist_line);
          TextView contents = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
          if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0))
          {
            if (heading  != null) heading.setVisibility(View.VISIBLE);
            if (line     != null) line.setVisibility(View.VISIBLE);
            if (contents != null)
            {
              contents.setText(mTrackInfoArtist);
              contents.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading  != null) heading.setVisibility(View.GONE);
            if (line     != null) line.setVisibility(View.GONE);
            if (contents != null) contents.setVisibility(View.GONE);
          }

          heading   = mTrackInfoView.findViewById(R.id.album_heading);
          line      = mTrackInfoView.findViewById(R.id.album_line);
          contents  = (TextView)mTrackInfoView.findViewById(R.id.album_text);
          if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0))
          {
            if (heading  != null) heading.setVisibility(View.VISIBLE);
            if (line     != null) line.setVisibility(View.VISIBLE);
            if (contents != null)
            {
              contents.setText(mTrackInfoAlbum);
              contents.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading  != null) heading.setVisibility(View.GONE);
            if (line     != null) line.setVisibility(View.GONE);
            if (contents != null) contents.setVisibility(View.GONE);
          }

          heading   = mTrackInfoView.findViewById(R.id.year_heading);
          line      = mTrackInfoView.findViewById(R.id.year_line);
          contents  = (TextView)mTrackInfoView.findViewById(R.id.year_text);
          if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0))
          {
            if (heading  != null) heading.setVisibility(View.VISIBLE);
            if (line     != null) line.setVisibility(View.VISIBLE);
            if (contents != null)
            {
              contents.setText(mTrackInfoYear);
              contents.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading  != null) heading.setVisibility(View.GONE);
            if (line     != null) line.setVisibility(View.GONE);
            if (contents != null) contents.setVisibility(View.GONE);
          }

          heading   = mTrackInfoView.findViewById(R.id.shoutcast_heading);
          line      = mTrackInfoView.findViewById(R.id.shoutcast_line);
          contents  = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
          if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0))
          {
            if (heading  != null) heading.setVisibility(View.VISIBLE);
            if (line     != null) line.setVisibility(View.VISIBLE);
            if (contents != null)
            {
              contents.setText(mTrackInfoShoutcast);
              contents.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading  != null) heading.setVisibility(View.GONE);
            if (line     != null) line.setVisibility(View.GONE);
            if (contents != null) contents.setVisibility(View.GONE);
          }

          heading   = mTrackInfoView.findViewById(R.id.description_heading);
          line      = mTrackInfoView.findViewById(R.id.description_line);
          contents  = (TextView)mTrackInfoView.findViewById(R.id.description_text);
          if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0))
          {
            if (heading  != null) heading.setVisibility(View.VISIBLE);
            if (line     != null) line.setVisibility(View.VISIBLE);
            if (contents != null)
            {
              contents.setText(mTrackInfoDescription);
              contents.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted to the scroll view, so the saved offset is applied after the new text has
                // been laid out and there is content to scroll.
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, mTrackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading  != null) heading.setVisibility(View.GONE);
            if (line     != null) line.setVisibility(View.GONE);
            if (contents != null) contents.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      getTrackInfo(mGettingTrackInfo);
    }
  }

  /**
   * Repeat items act only when a playlist exists. The shuffle items change the mode but leave
   * returnValue false, so the superclass also receives them. Refresh saves the list position
   * before re-expanding, so the list returns to the same place once the expanded playlist arrives.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean returnValue = false;

    int itemId = item.getItemId();
    switch (itemId)
    {
      case R.id.repeat_mode_off:
      {
        if (mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          returnValue = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          returnValue = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (mPlaylist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          returnValue = true;
        }
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;
      }
      case R.id.share:
      {
        // createShareIntent never returns null, so the chooser always starts.
        startActivity(createShareIntent());
        returnValue = true;
        break;
      }
      case R.id.refresh:
      {
        saveListPositionToPrefs();
        expandRemotePlaylistItems();
        AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
        AnalyticsUtils.trackUserEvent(getActivityTypeForAnalytics(), "Refresh", "Audio272689", null);
        AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Refresh", null, null);
        returnValue = true;
        break;
      }
      case R.id.stop:
      {
        if (mService != null)
        {
          Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
          startService(intent);
        }
        returnValue = true;
        break;
      }
      case R.id.goto_current_track:
      {
        if ((mPlaylist != null) && (mService != null))
        {
          // Jumping to the current track works only in podcast mode, where it reopens this
          // activity on that track; other modes always show the no-current-track toast.
          if (isInPodcastMode())
          {
            boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
            int     currentTrack   = mPlaylist.getCurrentTrack();

            if (isSamePlaylist && (currentTrack != -1))
            {
              // Launch new instance of this activity.
              Intent intent = new Intent(this, Audio272689.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.putExtra("TRACK_INDEX", currentTrack);

              Audio272689_PlaylistManager.setPlaylist(mPlaylist);
              startActivity(intent);
            }
            else
            {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        returnValue = true;
        break;
      }
      case R.id.preferences:
      {
        if (isInPodcastMode())
        {
          startActivity(new Intent(this, PodcastPreferences.class));
          returnValue = true;
        }
        break;
      }
    }

    return returnValue || super.onOptionsItemSelected(item);
  }

  /**
   * Acts only in podcast mode. Status changes redraw the list; a finished or already cached
   * download autoplays when it was requested so; a deletion of a file in this playlist is
   * announced; loading this activity's cache file triggers a status refresh; and errors are shown
   * as toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (isInPodcastMode())
      {
        String action = intent.getAction();

        if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
          String  fromUri      = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI");

          if ((fromUri != null) && (fromUri.length() > 0))
          {
            // The file is mapped back to its playlist position, since the play intent needs a
            // track index; a file that is not in this playlist gives -1 and is not played.
            int indexOfTrack = (mPlaylist != null) ? mPlaylist.findByFile(fromUri) : -1;

            if ((indexOfTrack != -1) && intent.getBooleanExtra("org.syroren.trgazimustafakemalataturk.extra.AUTOPLAY", false))
            {
              if (mService != null)
              {
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                mService.setUseAudioCache(isInPodcastMode());
              }

              Intent playIntent = new Intent("org.syroren.trgazimustafakemalataturk.audio.action.PLAY", null, Audio272689.this, AudioService.class);
              playIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", indexOfTrack);
              playIntent.putExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", mPlayerType);
              startService(playIntent);
              // The play intent starts the service, and binding afterwards makes sure the activity
              // receives it if it was not bound.
              bindToAudioService();
            }
          }
        }
        else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.DELETED".equals(action))
        {
          String fromUri = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0) && (mPlaylist != null) && (mPlaylist.findByFile(fromUri) != -1))
          {
            Toast.makeText(Audio272689.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
        else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.FILENAME");
          if ((filename != null) && filename.equals("Audio272689_cache.dat"))
          {
            refreshAudioCache();

            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        else if ("org.syroren.trgazimustafakemalataturk.AudioCache.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Toast.makeText(Audio272689.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays this playlist. State changes switch the play
   * and pause buttons, the seek bar and the blinking label; position changes move the bar and
   * label; text changes update the status line; and errors replace it with the message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (isSamePlaylist())
      {
        if ("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED".equals(action))
        {
          String  stateString = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.STATE");

          // The STATE extra must hold the name of an AudioService.State constant; valueOf throws
          // otherwise.
          switch (AudioService.State.valueOf(stateString))
          {
            case Preparing:
            {
              if (mService != null)
              {
                setStatusText(mService.getNowPlayingText());
              }

              updatePlayPauseMediaButtons(true);
              stopTimeBlink();

              if (mSeekBar != null)
              {
                mSeekBar.setProgress(0);
              }

              setTimeCurrent(INITIAL_COUNTER_STRING);
              break;
            }
            case Stopped:
            {
              stopSeekBar();
              updatePlayPauseMediaButtons(false);
              stopTimeBlink();

              // Stopping clears the status line unless it already shows the no-track placeholder.
              if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
              {
                setStatusText("");
              }
              break;
            }
            case Playing:
            {
              if (isInMusicMode())
                attachSeekBar();
              else if (isInRadioMode())
                attachCurrentTime();

              updatePlayPauseMediaButtons(true);
              stopTimeBlink();
              break;
            }
            case Paused:
            {
              updatePlayPauseMediaButtons(false);
              startTimeBlink();
              break;
            }
          }

          // Every state change redraws the list so the row showing the current track reflects the
          // new state.
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("org.syroren.trgazimustafakemalataturk.broadcast.POSITION_CHANGED".equals(action))
        {
          if (mSeekBar != null)
          {
            int seekPosition = intent.getIntExtra("org.syroren.trgazimustafakemalataturk.extra.SEEK_POSITION", 0);
            mSeekBar.setProgress(seekPosition);
            setTimeCurrent(formatCounterString(seekPosition));
          }
          else if (isInRadioMode())
          {
            int seekPosition = intent.getIntExtra("org.syroren.trgazimustafakemalataturk.extra.SEEK_POSITION", 0);
            setTimeCurrent(formatCounterString(seekPosition));
          }
        }
        else if ("org.syroren.trgazimustafakemalataturk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          if (isInAudioMode())
          {
            String text = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.NOW_PLAYING_TEXT");
            // Missing text shows the no-track placeholder. Text arriving while the service is
            // stopped is blanked, unless the status line already holds the placeholder.
            if ((text == null) || (text.length() == 0))
            {
              text = getString(R.string.no_track);
            }
            else if (isInAudioMode())
            {
              if ((mService != null) && (mService.getState() == AudioService.State.Stopped))
              {
                if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track)))
                {
                  text = "";
                }
              }
            }

            setStatusText(text);
          }
        }
        else if ("org.syroren.trgazimustafakemalataturk.broadcast.ERROR".equals(action))
        {
          String text = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.ERROR_MESSAGE");
          if (text != null)
          {
            setStatusText(text);
          }
        }
      }
    }
  }

  /**
   * Receives both outcomes of SetRingtoneService and takes no action on either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String  action  = intent.getAction();

      if ("org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("org.syroren.trgazimustafakemalataturk.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Handles the playlist manager's replies. A loaded or expanded playlist replaces mPlaylist,
   * keeping the current repeat and shuffle modes, is reconciled with the service and shown; a
   * loaded one is also saved back. A failed load falls back to expansion, and an expansion error
   * stops the progress indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String  action  = intent.getAction();

      if ("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before mPlaylist is replaced, so it compares the service with the old playlist;
        // a service without a playlist counts as a match. The modes are read first too, so the
        // preferences and old playlist decide them.
        boolean serviceIsSamePlaylist = ((mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getPlaylistMode();

        Playlist loadedPlaylist = Audio272689_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          mPlaylist = loadedPlaylist;
          mPlaylist.setRepeatMode(repeatMode);
          mPlaylist.setPlaylistMode(playlistMode);

          synchronizeWithService(mPlaylist);
          initializeList();
          initializeIndicators();
          // The loaded playlist, now carrying the current modes and the service's track, is
          // written back to the file.
          savePlaylist();

          // Only a service already on this playlist, or on none, gets the new object; a service
          // playing another playlist is left alone.
          if (serviceIsSamePlaylist)
          {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
          }

          if (isInMusicMode())
            attachSeekBar();
          if (isInRadioMode())
            attachCurrentTime();

          if ((mService != null) && isSamePlaylist() && (mService.getState() == AudioService.State.Paused))
          {
            startTimeBlink();
          }

          if (isInPodcastMode())
          {
            supportInvalidateOptionsMenu();
          }
        }
      }
      else if ("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // With no usable saved playlist, the playlist is rebuilt by expansion instead.
        expandRemotePlaylistItems();
      }
      else if ("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean serviceIsSamePlaylist = ((mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode playlistMode = getPlaylistMode();

        Playlist loadedPlaylist = Audio272689_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          mPlaylist = loadedPlaylist;
          mPlaylist.setRepeatMode(repeatMode);
          mPlaylist.setPlaylistMode(playlistMode);

          // No save follows here, since the expansion request asked the manager to save after
          // expanding.
          synchronizeWithService(mPlaylist);
          initializeList();
          initializeIndicators();

          if (serviceIsSamePlaylist)
          {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
          }

          if (isInPodcastMode())
          {
            supportInvalidateOptionsMenu();
          }
        }

        stopProgress();
      }
      else if ("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Nothing to do once the playlist is saved.
      }
      else if ("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              stopProgress();
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Subscribes to the playlist manager's load, not-loaded, saved, expanded and error broadcasts,
   * registering only once until unregistered.
   */
  private void registerPlaylistManagerReceiver()
  {
    if (mPlaylistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      mPlaylistManagerReceiver = new PlaylistManagerReceiver();
      if (mPlaylistManagerReceiver != null)
        registerReceiver(mPlaylistManagerReceiver, intentFilter);
    }
  }

  private void unregisterPlaylistManagerReceiver()
  {
    if (mPlaylistManagerReceiver != null)
    {
      unregisterReceiver(mPlaylistManagerReceiver);
      mPlaylistManagerReceiver = null;
    }
  }

  /**
   * Reconciles cache statuses with the disk and the player in the background, checking for
   * cancellation on each row. Entries marked cached whose file is gone are unmarked. Queued
   * downloads are reissued when storage is writable. Playing or streaming marks on tracks the
   * service is not playing become STOPPED. The service's current track gets STREAMING, PLAYING or
   * PAUSED. For example, with the service streaming row 1 while row 0 was marked PLAYING, row 1
   * becomes STREAMING, row 0 becomes STOPPED, and the list is redrawn.
   */
  class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean>
  {
    private static final String TAG = "RefreshAudioCacheTask";

    public RefreshAudioCacheTask()
    {
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
      boolean didRefresh = false;

      if ((mPlaylist != null) && (mAudioCacheService != null))
      {
        boolean readableExternalStorage = FileUtils.isExternalStorageReadable();
        boolean writeableExternalStorage = FileUtils.isExternalStorageWriteable();

        if (mService != null)
        {
          boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
          // When the service plays another playlist, comparing against the empty item means no row
          // counts as the current track.
          AudioItem currentTrackItemOfService = isSamePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();

          int size = mPlaylist.size();
          String fileName;
          boolean isSameTrack;
          CacheItem cacheItem;
          AudioItem audioItem;

          for (int i = 0; (i < size) && !isCancelled(); ++i)
          {
            audioItem = mPlaylist.getItem(i);
            if (audioItem != null)
            {
              fileName = audioItem.getFile();

              // A track the service is playing or streaming is not set to STOPPED.
              isSameTrack = audioItem.hasSameFileAs(currentTrackItemOfService);

              // Only files the cache service knows have a status to fix, so get cannot miss here.
              if (mAudioCacheService.containsKey(fileName))
              {
                cacheItem = mAudioCacheService.get(fileName);
                if (cacheItem.isCached())
                {
                  // Unreadable storage counts as a missing file and unmarks the entry as well.
                  boolean fileExists = readableExternalStorage && cacheFileExists(fileName);
                  if (!fileExists)
                  {
                    // Marked as cached but the file is missing.
                    mAudioCacheService.setIsCached(fileName, false);
                    didRefresh = true;
                  }
                }

                CacheItem.Status status = cacheItem.getStatus();
                if (writeableExternalStorage && (status == CacheItem.Status.QUEUED))
                {
                  // Only non-shoutcast streams can be downloaded, so other queued entries are left
                  // queued.
                  if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast())
                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                }
                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
                         (!isSamePlaylist || !isSameTrack))
                {
                  mAudioCacheService.setStatus(fileName, CacheItem.Status.STOPPED);
                  didRefresh = true;
                }
              }

              if (isSamePlaylist && isSameTrack)
              {
                if (mService.isPlaying())
                {
                  // A remote data source means the service is streaming the file; a local one
                  // means it plays the cached copy.
                  if (mService.isRemoteDataSource())
                  {
                    mAudioCacheService.setStatus(fileName, CacheItem.Status.STREAMING);
                    didRefresh = true;
                  }
                  else
                  {
                    mAudioCacheService.setStatus(fileName, CacheItem.Status.PLAYING);
                    didRefresh = true;
                  }
                }
                else if (mService.isPaused())
                {
                  mAudioCacheService.setStatus(fileName, CacheItem.Status.PAUSED);
                  didRefresh = true;
                }
              }
            }
          }
        }
        else
        { // Clear the cached flag of entries whose file is missing.
          int size = mPlaylist.size();
          AudioItem audioItem;
          String fileName;

          for (int i = 0; (i < size) && !isCancelled(); ++i)
          {
            audioItem = mPlaylist.getItem(i);
            if (audioItem != null)
            {
              fileName = audioItem.getFile();

              if (mAudioCacheService.containsKey(fileName) && mAudioCacheService.get(fileName).isCached())
              {
                boolean fileExists = readableExternalStorage && cacheFileExists(fileName);
                if (!fileExists)
                {
                  mAudioCacheService.setIsCached(fileName, false);
                  didRefresh = true;
                }
              }
            }
          }
        }
      }

      return didRefresh;
    }

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Redraws only when something changed and the task was not cancelled, so a task cancelled in
     * onStop leaves the list alone.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
      if (!isCancelled())
      {
        if (result && (mRecyclerView != null))
        {
          RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Starts a new refresh each call and keeps the latest in mRefreshAudioCacheTask, so onStop
   * cancels only that one.
   */
  private void refreshAudioCache()
  {
    mRefreshAudioCacheTask = new RefreshAudioCacheTask();
    if (mRefreshAudioCacheTask != null)
    {
      mRefreshAudioCacheTask.execute();
    }
  }

  /**
   * OK and Cancel share okListener, which tells them apart by the button value it receives; a
   * dismissal by Back or touching outside goes to cancelListener.
   */
  private  void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener,
                                                    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
                   .setMessage(message)
                   .setPositiveButton(android.R.string.ok, okListener)
                   .setNegativeButton(android.R.string.cancel, okListener)
                   .setOnCancelListener(cancelListener)
                   .create()
    .show();
  }

  /**
   * Lowercases the analytics type and appends "_event": "Audio" gives "audio_event".
   */
  private String getFirebaseActivityTypeEventName()
  {
    return getActivityTypeForAnalytics().toLowerCase() + "_event";
  }
}

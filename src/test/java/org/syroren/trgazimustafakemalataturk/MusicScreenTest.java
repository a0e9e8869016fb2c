/*
 * Robolectric tests run the two playlist screens against a real AudioService instance, wired in by
 * hand because Robolectric binds only to a binder given in advance and does not deliver
 * startService intents itself. Each screen action is followed by settle(), which drains queued
 * start intents into onStartCommand and advances the main looper, repeated a few times because
 * handling one intent can post work or start another. Assertions read the service's state and
 * playlist together with the screen's title, play and pause buttons, row markers and the shuffle
 * and repeat indicators. The last test builds a fresh service to show that the modes come back
 * from what was stored, not from the old service object.
 */
package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The two music screens, started as a user starts them, with the playback service bound and its
 * start intents delivered as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicScreenTest {

    private Application mApp;
    /**
     * Service the screens bind to; bindNewService replaces it, so a test must read it after the
     * latest bind.
     */
    private AudioService mService;
    /**
     * Running start id for onStartCommand, raised once per delivered intent so each call gets a
     * new id.
     */
    private int mStartId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Every asset track the service opens is a minute long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindNewService();
    }

    /** A fresh service, as in a new process, that the screens' bindService connects to. */
    private void bindNewService() {
        mService = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric connects a bindService call for this component only to the binder registered
        // here, so the screens end up talking to mService.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, AudioService.class),
                mService.onBind(new Intent(mApp, AudioService.class)));
    }

    /** Hands the started-service intents to the service, then lets the main looper run. */
    private void settle() {
        // Five rounds of draining and idling let chains finish: work run in one round can queue
        // another start intent, which the next round delivers.
        for (int i = 0; i < 5; i++) {
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                // Intents for other services are taken off the queue and dropped without delivery.
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    mService.onStartCommand(intent, 0, ++mStartId);
                }
            }
            // Advances the looper clock by 50 ms so delayed posts in that window run too; five
            // rounds cover 250 ms in all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns only bound rows; for an unbound position the
        // itemView access throws.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static String trackTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * Checks the service state, the shown title, that pause is visible while play is gone, and
     * that the given row's state marker shows.
     */
    private void assertPlaying(Activity activity, String title, int position) {
        assertEquals(AudioService.State.Playing, mService.getState());
        assertEquals(title, trackTitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(activity, position).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void listsTracksAndPlaysTheTappedOneWithTheControls() {
        Activity activity = Robolectric.buildActivity(Audio272689.class).setup().get();
        settle();

        // Three tracks, listed in this order.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(activity, 0));
        assertEquals("Tone C", rowTitle(activity, 1));
        assertEquals("Tone E", rowTitle(activity, 2));
        // Nothing plays until a track is tapped.
        assertEquals(AudioService.State.Stopped, mService.getState());

        row(activity, 1).performClick();
        settle();
        assertPlaying(activity, "Tone C", 1);
        // Rows not playing keep their marker INVISIBLE, which still holds its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.row_state).getVisibility());

        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, mService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.play);
        assertPlaying(activity, "Tone C", 1);

        // Next from position 1 goes to 2, and prev below goes back to 1.
        click(activity, R.id.next);
        assertPlaying(activity, "Tone E", 2);

        click(activity, R.id.prev);
        assertPlaying(activity, "Tone C", 1);

        click(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, mService.getState());
        // Stopping clears the title to an empty string and brings back the play button.
        assertEquals("", trackTitle(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void secondScreenStartsItsFirstTrackAndPlaysTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Audio272713.class).setup().get();
        settle();

        assertEquals("Tone G", rowTitle(activity, 0));
        // Unlike the first screen, this one plays its first track right after start, with no tap.
        assertPlaying(activity, "Tone G", 0);

        row(activity, 2).performClick();
        settle();
        assertPlaying(activity, "Tone D", 2);
    }

    @Test
    public void longPressOnATrackOffersItsContextMenuAndSharesIt() {
        Activity activity = Robolectric.buildActivity(Audio272689.class).setup().get();
        settle();

        // performLongClick returns true when the long press was handled, here by opening the
        // context menu as a dialog.
        assertTrue(row(activity, 2).performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Finds the Share entry by its title rather than by index, so reordering the menu does not
        // break the test.
        int share = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Share".equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                share = i;
            }
        }
        list.performItemClick(null, share, share);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The shared text names the long-pressed row's track, the third one.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).contains("Tone E"));
    }

    private static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void chooseMenuItem(Activity activity, int submenuId, int itemId) {
        // Mode choices sit in submenus; performing the item through its submenu runs the
        // activity's selection handling.
        optionsMenu(activity).findItem(submenuId).getSubMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    private static boolean isChecked(Activity activity, int submenuId, int itemId) {
        return optionsMenu(activity).findItem(submenuId).getSubMenu().findItem(itemId).isChecked();
    }

    private static ImageView indicator(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static int drawableRes(ImageView view) {
        // Reads which drawable resource the indicator's image was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAcrossARestart() {
        ActivityController<Audio272689> controller = Robolectric.buildActivity(Audio272689.class).setup();
        Activity activity = controller.get();
        settle();
        // With both modes off the two indicators have equal tints, captured here as the off filter
        // for later comparisons.
        ColorFilter off = indicator(activity, R.id.indicator_shuffle).getColorFilter();
        assertEquals(off, indicator(activity, R.id.indicator_repeat).getColorFilter());

        chooseMenuItem(activity, R.id.shuffle_mode, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, mService.getPlaylist().getPlaylistMode());
        ColorFilter on = indicator(activity, R.id.indicator_shuffle).getColorFilter();
        assertNotEquals(off, on);

        // Each tap on the shuffle indicator toggles the mode: SHUFFLE to SEQUENTIAL here, back to
        // SHUFFLE on the second tap.
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, mService.getPlaylist().getPlaylistMode());
        assertEquals(off, indicator(activity, R.id.indicator_shuffle).getColorFilter());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, mService.getPlaylist().getPlaylistMode());

        // One tap on the repeat indicator from its starting mode gives ONE_TRACK with the
        // repeat-one icon.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, mService.getPlaylist().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableRes(indicator(activity, R.id.indicator_repeat)));

        chooseMenuItem(activity, R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, mService.getPlaylist().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(indicator(activity, R.id.indicator_repeat)));
        // Repeat switched on takes the same tint as shuffle switched on.
        assertEquals(on, indicator(activity, R.id.indicator_repeat).getColorFilter());

        // The screen is closed and the app starts again with a new service: only the preferences
        // remain.
        controller.pause().stop().destroy();
        // A new service object replaces mService, so every value read after this comes from what
        // was stored.
        bindNewService();
        activity = Robolectric.buildActivity(Audio272689.class).setup().get();
        settle();

        assertEquals(Playlist.PlaylistMode.SHUFFLE, mService.getPlaylist().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, mService.getPlaylist().getRepeatMode());
        assertEquals(on, indicator(activity, R.id.indicator_shuffle).getColorFilter());
        assertEquals(on, indicator(activity, R.id.indicator_repeat).getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableRes(indicator(activity, R.id.indicator_repeat)));
        // The submenu check marks are restored to match the modes.
        assertTrue(isChecked(activity, R.id.shuffle_mode, R.id.shuffle_mode_on));
        assertTrue(isChecked(activity, R.id.repeat_mode, R.id.repeat_mode_all));
    }
}

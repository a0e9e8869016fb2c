/*
 * Robolectric tests trigger the first track's context-menu actions on the Audio272689 screen by
 * calling onContextItemSelected with a hand-made item, then run the ringtone service by hand from
 * the intent the screen queued. setUp makes AsyncTasks run on the calling thread and mounts shared
 * storage as on a device, so background work finishes inside each test. IntentService work runs by
 * idling its worker looper and then the main looper for broadcasts and toasts. SevenTask is
 * pointed at a local JDK HttpServer serving 7.html, and its listener records calls in order so the
 * tests can check that an error comes before the completion.
 */
package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info, set as ringtone and share, from the context menu of the first track of Audio272689,
 * and SevenTask against a 7.html served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRingtoneTest {
    /**
     * Asset folder holding the screen's tracks; each track's path is this folder plus its file
     * name.
     */
    private static final String FOLDER = "Audio272689/playlist_755500_703063_272689";
    // Context-menu group ids of the screen; the item id is the track position.
    private static final int RINGTONE = 1;
    /**
     * Group id the screen reads as the track info action.
     */
    private static final int TRACK_INFO = 6;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // AsyncTasks run on the calling thread; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device with its shared storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Audio272689 startScreen() {
        // The screen binds the playback service, which Robolectric connects only to a given binder.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, AudioService.class),
                                                                service.onBind(new Intent(mApp, AudioService.class)));
        return Robolectric.buildActivity(Audio272689.class).setup().get();
    }

    private static RoboMenuItem contextItem(int action, int position) {
        // The item id carries the track position and the group id picks the action, matching how
        // the screen reads its context items.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        return item;
    }

    private String firstTrack(int arrayId) {
        return mApp.getResources().getStringArray(arrayId)[0];
    }

    @Test
    public void trackInfoShowsTheTagsAndHidesEmptySections() throws Exception {
        // Assets share one package file, so the start offset tells the tracks apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = mApp.getAssets().openFd(FOLDER + "/" + firstTrack(R.array.Audio272689_track_files));
        // Builds the same key the shadow retriever derives when the screen opens this asset, so
        // the metadata below attaches to the first track.
        DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");

        Audio272689 activity = startScreen();
        activity.onContextItemSelected(contextItem(TRACK_INFO, 0));
        // Delivers the metadata task's result, which AsyncTask posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(firstTrack(R.array.Audio272689_track_titles), text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_heading).getVisibility());
        // A section with no tag, such as year, hides both its heading and its line.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_line).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefaultRingtone() throws Exception {
        // Storage permission is granted up front, so no permission prompt stops the flow.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio272689 activity = startScreen();
        allowWriteSettings();

        activity.onContextItemSelected(contextItem(RINGTONE, 0));
        List<Intent> started = startedRingtoneServices();
        // Exactly one SetRingtoneService start was queued, for the chosen track.
        assertEquals(1, started.size());
        // The queued intent is delivered by hand, since Robolectric only records startService
        // calls.
        Robolectric.buildService(SetRingtoneService.class, started.get(0)).create().startCommand(0, 1);
        idleIntentServiceThreads();

        // The default ringtone is the media store row of a copy of the track.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(mApp, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        String file = firstTrack(R.array.Audio272689_track_files);
        try (Cursor row = mApp.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(firstTrack(R.array.Audio272689_track_titles),
                         row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // IS_RINGTONE is 1 on the inserted row.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals(file, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        try (InputStream track = mApp.getAssets().open(FOLDER + "/" + file);
             InputStream copy = mApp.getContentResolver().openInputStream(ringtone)) {
            // The stored copy must match the asset byte for byte.
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        Audio272689 activity = startScreen();
        // Write-settings access is allowed here too, so only the storage permission differs from
        // the test above.
        allowWriteSettings();

        activity.onContextItemSelected(contextItem(RINGTONE, 0));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                     shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            new int[] {PackageManager.PERMISSION_DENIED});

        // No ringtone service was started and no default ringtone was set after the refusal.
        assertTrue(startedRingtoneServices().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(mApp, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void streamingTrackIsRefusedByTheService() {
        Intent intent = new Intent(mApp, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                          new AudioItem("http://127.0.0.1/live.mp3", "Live", "", AudioItem.TrackType.URL))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        idleIntentServiceThreads();

        // The toast names the sound type, here the alarm sound, taken from the requested ringtone
        // type.
        assertEquals(mApp.getString(R.string.unable_to_set_live_stream, mApp.getString(R.string.alarm_sound)),
                     ShadowToast.getTextOfLatestToast());
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(mApp, RingtoneManager.TYPE_ALARM));
    }

    private void allowWriteSettings() {
        // Settings.System.canWrite asks the app ops for OP_WRITE_SETTINGS.
        shadowOf((android.app.AppOpsManager) mApp.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                         mApp.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // Confirms the mode took effect before the test relies on it.
        assertTrue(Settings.System.canWrite(mApp));
    }

    private List<Intent> startedRingtoneServices() {
        List<Intent> found = new ArrayList<>();
        Intent intent;
        // Drains the whole started-service queue, keeping only ringtone service intents and
        // dropping the rest.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()))
                found.add(intent);
        }
        return found;
    }

    /** Runs the work an IntentService queued on its own thread. */
    private static void idleIntentServiceThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IntentService["))
                shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a SevenTask reported, in order. */
    private static class SevenResult implements SevenTask.Listener {
        /**
         * Calls as strings in arrival order, so a test compares the whole sequence at once.
         */
        final List<String> mCalls = new ArrayList<>();
        SevenData mData;

        @Override
        public void onCompleted(SevenData sevenData) {
            mCalls.add("completed");
            mData = sevenData;
        }

        @Override
        public void onError(String html7Url, int errorCode) {
            // Records the code with the URL the task reports, which the tests expect to be the
            // stream URL given to execute.
            mCalls.add("error " + errorCode + " " + html7Url);
        }
    }

    private static SevenResult runSevenTask(String streamUrl) {
        SevenResult result = new SevenResult();
        // With the executor override the background work runs inside execute; idling the main
        // looper then delivers the listener calls.
        new SevenTask(result).execute(streamUrl);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static HttpServer serve7Html(String body) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void sevenTaskReadsTheStatusPageOfTheStream() throws Exception {
        // Fields in order: current listeners 12, status 1, peak 40, max 100, unique 9, bitrate
        // 128, then the song title, whose own comma is kept.
        HttpServer server = serve7Html("<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
        try {
            // The stream path is /;stream.mp3, yet the server answers only /7.html, so a success
            // shows the task asked for 7.html on the same host and port.
            SevenResult result = runSevenTask("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");

            assertEquals(List.of("completed"), result.mCalls);
            SevenData data = result.mData;
            assertEquals(12, data.getCurrentListeners());
            assertEquals(1, data.getStreamStatus());
            assertEquals(40, data.getPeakListeners());
            assertEquals(100, data.getMaxListeners());
            assertEquals(9, data.getUniqueListeners());
            assertEquals(128, data.getBitrate());
            assertEquals("Artist - Song, Part 2", data.getSongTitle());
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void sevenTaskReportsTheErrorBeforeTheEmptyItem() throws Exception {
        HttpServer server = serve7Html("<html><body>not a status line</body></html>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // A page that is not a status line marks the source bad (-3).
            SevenResult result = runSevenTask(url);
            assertEquals(List.of("error -3 " + url, "completed"), result.mCalls);
            // After an error the listener still gets onCompleted, with the shared empty item.
            assertSame(SevenData.emptyItem(), result.mData);
        } finally {
            server.stop(0);
        }

        // With the server gone the failure is transient (-2), so the screen may try again.
        assertEquals(List.of("error -2 " + url, "completed"), runSevenTask(url).mCalls);
        // An ftp URL gives code -1, still followed by a completion.
        assertEquals(List.of("error -1 ftp://127.0.0.1/a", "completed"), runSevenTask("ftp://127.0.0.1/a").mCalls);
    }
}

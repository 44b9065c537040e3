package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.download.NetworkUtil;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The playlist and resume rules the player rests on: track end, resume reset, repeat, last item, resume; the downloads' move and a download deleted while it loads. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest
{
    private static long lastTap;

    @After
    public void tearDown()
    {
        MediaJobsTest.release();
    }

    @Test
    public void playlistAndResumeRules() throws Exception
    {
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Media");
        Activity list = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Sunday Sermons (audio)"));
        MediaActivity player = open(runner, list);
        AudioPlayer audio = AudioPlayer.getInstance();
        PlaylistItem first = audio.getCurrentItem();

        // A track that ends goes on to the next; a position past 98 % resumes from the start.
        audio.seekTo(4960);
        runner.runUntil(() -> audio.getCurrentIndex() == 1);
        assertEquals(0, first.lastPlayedPosition);

        // The menu's Repeat cycles none -> all -> one -> none. Repeat all wraps from the last track to the first.
        assertEquals(AudioPlayer.RepeatMode.REPEAT_NONE, audio.getRepeatMode());
        tapMenu(runner, player, "Repeat");
        assertEquals(AudioPlayer.RepeatMode.REPEAT_ALL, audio.getRepeatMode());
        audio.playIndex(2);
        runner.runUntil(() -> audio.getCurrentIndex() == 2 && audio.getState() == PlaybackState.Started);
        audio.seekTo(2500);
        runner.runUntil(() -> audio.getCurrentIndex() == 0 && audio.getState() == PlaybackState.Started);

        // Repeat one replays the same track from its start at its end.
        tapMenu(runner, player, "Repeat all");
        assertEquals(AudioPlayer.RepeatMode.REPEAT_ONE, audio.getRepeatMode());
        audio.seekTo(4960);
        runner.runUntil(() -> audio.getPosition() < 1000 && audio.getState() == PlaybackState.Started);
        assertEquals(0, audio.getCurrentIndex());

        // A track paused part-way is saved as the app closes; opening the same playlist in a new run resumes there.
        audio.seekTo(2000);
        runner.runUntil(() -> audio.getState() == PlaybackState.Started);
        player.findViewById(R.id.nowplaying_play).performClick();
        runner.runUntil(() -> audio.getState() == PlaybackState.Paused);
        player.finish();
        AudioPlayer.releaseOnAppClose();
        MediaJobsTest.release();
        player = open(runner, list);
        AudioPlayer reopened = AudioPlayer.getInstance();
        assertEquals(0, reopened.getCurrentIndex());
        assertTrue(String.valueOf(reopened.getPosition()), reopened.getPosition() >= 2000 && reopened.getPosition() < 3000);

        // The repeat choice is kept. Without repeat, the end of the last track ends playback.
        tapMenu(runner, player, "Repeat one");
        assertEquals(AudioPlayer.RepeatMode.REPEAT_NONE, reopened.getRepeatMode());
        reopened.playIndex(2);
        runner.runUntil(() -> reopened.getCurrentIndex() == 2 && reopened.getState() == PlaybackState.Started);
        reopened.seekTo(2500);
        runner.runUntil(() -> reopened.getState() == PlaybackState.Idle);
        assertEquals(2, reopened.getCurrentIndex());
    }

    @Test
    public void legacyDownloadsAreMovedAtTheStartAndTheLibraryKeepsTheirNewPlaces() throws Exception
    {
        AppRunner runner = new AppRunner();
        // A track an older version downloaded to its folder on the shared storage, which the app may write.
        File legacy = new File(Environment.getExternalStorageDirectory(), PlaylistItem.LEGACY_DOWNLOAD_DIR + "track1.mp3");
        legacy.getParentFile().mkdirs();
        Files.write(legacy.toPath(), new byte[] {1, 2, 3});
        PlaylistItem item = new PlaylistItem();
        item.media = new MediaSet();
        item.media.addItem(new URL(runner.server.base() + "/media/track1.mp3"), MediaSet.MediaFormat.MP3);
        item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
        item.downloadedFilePath = legacy.getPath();
        PlaylistLibrary.getItems().add(item);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        runner.launch(null);
        runner.runUntil(() -> TheChurchApp.getPreferences().getBoolean("TCA_3_3_7_AUDIOTRACK_MIGRATION_COMPLETED", false));
        assertFalse(legacy.exists());
        // The library as the next run, which starts with none, reads it back.
        PlaylistLibrary.getItems().clear();
        ReflectionHelpers.callStaticMethod(PlaylistLibrary.class, "restoreState");
        assertEquals(1, PlaylistLibrary.getItems().size());
        assertEquals(item.downloadedFilePath, PlaylistLibrary.getItems().get(0).downloadedFilePath);
        assertEquals(3, new File(item.downloadedFilePath).length());
    }

    @Test
    public void aDownloadDeletedWhileItLoadsLeavesTheLibraryWhenItsCancelArrives() throws Exception
    {
        AppRunner runner = new AppRunner();
        // A track whose server is slow to answer, so its download is still loading when it is deleted.
        runner.server.route("/media/slow.wav", (request, server) -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return new ApiServer.Response(200, new byte[65536]);
        });
        runner.launch(null);
        String url = runner.server.base() + "/media/slow.wav";
        PlaylistItem item = new PlaylistItem();
        item.media = new MediaSet();
        item.media.addItem(new URL(url), MediaSet.MediaFormat.MP3);
        item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;
        PlaylistLibrary.downloadItem(item);
        runner.runUntil(() -> NetworkUtil.isDownloading(url));
        PlaylistLibrary.deleteItem(item, false);
        runner.runUntil(() -> PlaylistLibrary.getItems().isEmpty());
    }

    /**
     * Taps the audio playlist's row and returns the player once it plays. The system hands the new activity a copy of
     * the row's handler, as written to the intent, so a later tap of the row loads the playlist again; that copy is
     * made here. The list takes one tap in 1.5 s of the wall clock.
     */
    private static MediaActivity open(AppRunner runner, Activity list) throws InterruptedException
    {
        Thread.sleep(Math.max(0, lastTap + 1600 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        AppRunner.tap(list, "Sunday Sermons (audio)");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(MediaRulesTest.class.getClassLoader());
        runner.start(copy);
        return (MediaActivity) runner.runUntil(() -> runner.current() instanceof MediaActivity
                && AudioPlayer.getInstance().getState() == PlaybackState.Started);
    }

    /** Taps an item of the player's action menu. */
    private static void tapMenu(AppRunner runner, MediaActivity player, String item)
    {
        player.findViewById(R.id.media_action_menu_button).performClick();
        runner.runUntil(() -> true);
        AppRunner.tapPopup(item);
    }
}

/*
 * Runs the media player through AppRunner from the Media menu row. The tests cover an audio
 * playlist, a video playlist, the playback service's notification and media button, reopening a
 * saved playlist from the now-playing item, downloading a track, casting, play-tracking uploads,
 * and repeated load errors. setUp launches the app and opens the Media list. tearDown calls
 * release, because the AudioPlayer, CastDevice and PlaylistLibrary state outlives each test in the
 * process. open taps a list row and waits until a MediaActivity is current and the shared
 * AudioPlayer reports Started, so each test begins with its first track playing.
 */
package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.cast.CastDevice;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The player from the side menu's Media row, on the stand-in server's playlists. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest
{
    /**
     * The runner, the home screen launched in setUp, and the Media list opened from that screen,
     * shared by each test.
     */
    private AppRunner runner;
    private MainActivity home;
    private Activity mediaList;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
        home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Media");
        mediaList = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Sunday Sermons (audio)"));
    }

    @After
    public void tearDown()
    {
        release();
    }

    /** Ends what the app keeps across its runs in this process: playback, the cast device, the downloads library. */
    static void release()
    {
        CastDevice.disconnect();
        AudioPlayer.getInstance().clearPlayback();
        AudioPlayer.releaseOnAppClose();
        // Iterates over a copy, so deleting items does not change the list being walked.
        for (PlaylistItem item : new ArrayList<>(PlaylistLibrary.getItems())) {
            PlaylistLibrary.deleteItem(item, false);
        }
    }

    /** Taps a row of the Media list and returns the player once its first item plays. */
    static MediaActivity open(AppRunner runner, Activity mediaList, String row)
    {
        AppRunner.tap(mediaList, row);
        return (MediaActivity) runner.runUntil(() -> runner.current() instanceof MediaActivity
                && AudioPlayer.getInstance().getState() == PlaybackState.Started);
    }

    /** A finger's tap on a control that reads raw touches. */
    static void touch(View view)
    {
        long now = SystemClock.uptimeMillis();
        // The touch sits at (1, 1) inside the view: a down, then an up 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void audioPlaylistPlaysPausesSkipsAndSeeks()
    {
        MediaActivity player = open(runner, mediaList, "Sunday Sermons (audio)");
        AudioPlayer audio = AudioPlayer.getInstance();
        // The remaining-time label reads -00:05 at the start of this five-second track.
        assertTrue(AppRunner.texts(player).containsAll(List.of("Faith That Works", "Pastor Ruth Okafor", "-00:05")));
        View play = player.findViewById(R.id.nowplaying_play);
        // While the track plays, the button is described as Pause; after the click it reads Play.
        assertEquals("Pause", play.getContentDescription());

        play.performClick();
        runner.runUntil(() -> audio.getState() == PlaybackState.Paused);
        assertEquals("Play", play.getContentDescription());
        assertFalse(audio.getPlayer().b());

        // The forward control is touched instead of clicked, as it reads raw touches; the next
        // item is index 1.
        touch(player.findViewById(R.id.nowplaying_forward));
        runner.runUntil(() -> AppRunner.texts(player).contains("Hope Renewed"));
        assertEquals(1, audio.getCurrentIndex());

        // With 2 s elapsed and 2 s shown as left, this second track runs 4 s; the seek bar counts
        // in milliseconds, so it reads 2000.
        audio.seekTo(2000);
        runner.runUntil(() -> AppRunner.texts(player).contains("00:02"));
        assertEquals(2000, ((SeekBar) player.findViewById(R.id.nowplaying_seek)).getProgress());
        assertTrue(AppRunner.texts(player).contains("-00:02"));

        // A pause while a track loads, as a lock-screen pause, stops it instead of leaving it preparing.
        audio.playIndex(0);
        AudioPlayer.pauseAll();
        runner.runUntil(() -> audio.getState() == PlaybackState.Stopped);
    }

    @Test
    public void videoPlaylistShowsTheVideoFrame()
    {
        MediaActivity player = open(runner, mediaList, "Service Videos");
        runner.runUntil(() -> AudioPlayer.getInstance().isPlaylistLoaded());
        // Once the playlist has loaded, video mode is on, the frame is shown and the shutter is
        // gone.
        assertTrue(AudioPlayer.getInstance().videoMode);
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_frame).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.video_shutter_view).getVisibility());
        View surface = player.findViewById(R.id.surface_view);
        // The surface keeps a 16:9 shape within 0.05; for example, 320×180 gives 1.778.
        assertEquals(16 / 9f, surface.getWidth() / (float) surface.getHeight(), 0.05f);
        assertTrue(AppRunner.texts(player).containsAll(List.of("Easter Service", "-00:05")));
    }

    @Test
    public void servicePostsItsNotificationAndAMediaButtonPauses()
    {
        open(runner, mediaList, "Sunday Sermons (audio)");
        // The service starts the app requested are run here, so its notification gets posted.
        runner.deliverServiceStarts();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Faith That Works", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // Only the number of actions is checked, not which actions they are.
        assertEquals(3, notification.actions.length);

        // The headset's pause key, as the system hands it to the media-button receiver.
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(home, MediaIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        runner.runUntil(() -> AudioPlayer.getInstance().getState() == PlaybackState.Paused);
        // The pause is also reported as a play-tracking upload with the event pause.
        runner.runUntil(() -> runner.playTracking.uploads().stream().anyMatch(u -> u.contains("\"event\":\"pause\"")));
    }

    @Test
    public void nowPlayingReopensTheSavedPlaylist()
    {
        MediaActivity player = open(runner, mediaList, "Sunday Sermons (audio)");
        touch(player.findViewById(R.id.nowplaying_forward));
        runner.runUntil(() -> AudioPlayer.getInstance().getCurrentIndex() == 1
                && AudioPlayer.getInstance().getState() == PlaybackState.Started);
        // Pausing, closing the player and releasing the audio player leave only the saved
        // playlist, which the home screen's menu item rebuilds.
        player.findViewById(R.id.nowplaying_play).performClick();
        player.finish();
        AudioPlayer.releaseOnAppClose();

        // Rebuilding the options menu lets the now-playing item appear.
        home.invalidateOptionsMenu();
        runner.runUntil(() -> shadowOf(home).getOptionsMenu().findItem(R.id.nowPlayingButton) != null);
        shadowOf(home).clickMenuItem(R.id.nowPlayingButton);
        Activity reopened = runner.runUntil(() -> runner.current() instanceof MediaActivity && runner.current() != player
                && AppRunner.texts(runner.current()).contains("Hope Renewed"));
        AudioPlayer audio = AudioPlayer.getInstance();
        // The reopened playlist keeps its three items and index 1, and it opens paused.
        assertEquals(3, audio.getPlaylistSize());
        assertEquals(1, audio.getCurrentIndex());
        assertFalse(audio.getPlayer().b());
        assertEquals("Play", reopened.findViewById(R.id.nowplaying_play).getContentDescription());
    }

    @Test
    public void aTrackDownloadsShowsOnTheDownloadsScreenAndDeleteRemovesIt()
    {
        MediaActivity player = open(runner, mediaList, "Sunday Sermons (audio)");
        player.findViewById(R.id.media_action_menu_button).performClick();
        // The condition is already true, so this only runs the pending work once, letting the
        // popup show.
        runner.runUntil(() -> true);
        AppRunner.tapPopup("Download");
        // The download is done once the library's first item reports that it is complete.
        runner.runUntil(() -> !PlaylistLibrary.getItems().isEmpty() && PlaylistLibrary.getItems().get(0).isDownloadComplete());
        File file = new File(PlaylistLibrary.getItems().get(0).downloadedFilePath);
        assertTrue(file.length() > 0);
        assertTrue(runner.server.log().contains("GET /media/track1.wav 200"));

        // "Downloaded" on a downloaded track opens the downloads screen; its row plays the downloaded file, at its length.
        player.findViewById(R.id.media_action_menu_button).performClick();
        runner.runUntil(() -> true);
        AppRunner.tapPopup("Downloaded");
        Activity downloads = runner.runUntil(() -> runner.current() instanceof MediaDownloadsActivity
                && AppRunner.texts(runner.current()).contains("Faith That Works"));
        View row = downloads.getWindow().getDecorView().findViewWithTag(PlaylistLibrary.getItems().get(0));
        row.performClick();
        runner.runUntil(() -> runner.current() instanceof MediaActivity && runner.current() != player
                && AudioPlayer.getInstance().getState() == PlaybackState.Started);
        // The downloaded track plays at its length of 5000 ms.
        assertEquals(5000, AudioPlayer.getInstance().getDuration());
        // The cell, bound again as the track plays, keeps room for its texts below the art.
        runner.runUntil(() -> true);
        assertTrue(row.findViewById(R.id.item_subtitle).getHeight() > 0);
        // Fetched twice, to play and to download; the downloaded track is read from its file.
        assertEquals(2, runner.server.log().stream().filter("GET /media/track1.wav 200"::equals).count());
        // A long press enters selection mode, which adds the delete menu item.
        row.performLongClick();
        runner.runUntil(() -> downloads.findViewById(R.id.menuitem_delete) != null);
        downloads.findViewById(R.id.menuitem_delete).performClick();
        runner.runUntil(() -> !AppRunner.texts(downloads).contains("Faith That Works"));
        assertTrue(PlaylistLibrary.getItems().isEmpty());
        // Deleting the item also removes its downloaded file.
        assertFalse(file.exists());
    }

    @Test
    public void withTheCastDeviceConnectedATrackIsCastAndPausedThere()
    {
        MediaActivity player = open(runner, mediaList, "Sunday Sermons (audio)");
        // Connecting a device moves the playing track to it, and the device loads the same server
        // URL.
        CastDevice.connect("Living Room TV", 1);
        runner.runUntil(() -> CastDevice.getPlayerState() == CastDevice.STATE_PLAYING);
        assertEquals(runner.server.base() + "/media/track1.wav", CastDevice.getLoadedUrl());
        assertTrue(AudioPlayer.getInstance().isCastActive());
        runner.runUntil(() -> AppRunner.texts(player).contains("Living Room TV"));
        // The route button, set up when the player opened, shows once the device connects.
        assertTrue(((ActionMenuView) player.findViewById(R.id.media_route_action_menu_view)).getMenu()
                .findItem(R.id.media_route_menu_item).isVisible());

        // The play button now pauses the cast device, and AudioPlayer reports Paused while local
        // playback is off.
        player.findViewById(R.id.nowplaying_play).performClick();
        runner.runUntil(() -> CastDevice.getPlayerState() == CastDevice.STATE_PAUSED);
        assertEquals(PlaybackState.Paused, AudioPlayer.getInstance().getState());
        assertFalse(AudioPlayer.getInstance().isLocalPlayback());
        assertEquals(1, AudioPlayer.getInstance().getPlayer().a());
    }

    @Test
    public void aPlaySendsATrackUpload()
    {
        open(runner, mediaList, "Sunday Sermons (audio)");
        // Track uploads are recorded with their path first, and the first matching one is read.
        runner.runUntil(() -> runner.playTracking.uploads().stream().anyMatch(u -> u.startsWith("/cb/play/track ")));
        String upload = runner.playTracking.uploads().stream().filter(u -> u.startsWith("/cb/play/track ")).findFirst().get();
        assertTrue(upload, upload.contains("\"url\":\"" + runner.server.base() + "/media/track1.wav\""));
        assertTrue(upload, upload.contains("\"format\":\"audio\""));
        // The assertion passes only when the body has a non-empty playId string.
        assertNotNull(upload.matches(".*\"playId\":\"[^\"]+\".*") ? upload : null);
    }

    @Test
    public void aTrackWhoseUrlAnswers404EndsInThePlaybackError()
    {
        // From here on, every request for the first track answers 404.
        runner.server.route("/media/track1.wav", (request, server) -> new ApiServer.Response(404, "not found"));
        AppRunner.tap(mediaList, "Sunday Sermons (audio)");
        runner.runUntil(() -> AudioPlayer.getInstance().getState() == PlaybackState.Error
                && AudioPlayer.getInstance().hasTooManyErrors());
        assertEquals(home.getString(R.string.error_default_title), ShadowToast.getTextOfLatestToast());
        // The player requested the track four times before hasTooManyErrors held.
        assertEquals(4, runner.server.log().stream().filter("GET /media/track1.wav 404"::equals).count());
    }
}

package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlaybackState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist and resume rules the player rests on: track end, resume reset, last item. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest
{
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
        MediaActivity player = MediaJobsTest.open(runner, list, "Sunday Sermons (audio)");
        AudioPlayer audio = AudioPlayer.getInstance();
        PlaylistItem first = audio.getCurrentItem();

        // A track that ends goes on to the next; a position past 98 % resumes from the start.
        audio.seekTo(184000);
        runner.runUntil(() -> audio.getCurrentIndex() == 1);
        assertEquals(0, first.lastPlayedPosition);

        // Without repeat, the end of the last track ends playback.
        assertEquals(AudioPlayer.RepeatMode.REPEAT_NONE, audio.getRepeatMode());
        audio.playIndex(2);
        runner.runUntil(() -> audio.getCurrentIndex() == 2 && audio.getState() == PlaybackState.Started);
        audio.seekTo(199500);
        runner.runUntil(() -> audio.getState() == PlaybackState.Idle);
        assertEquals(2, audio.getCurrentIndex());
    }
}

package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.PlaybackState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest
{
    static void p(String s, AudioPlayer a) { System.out.println("## " + s + " state=" + a.getState() + " idx=" + a.getCurrentIndex() + " pos=" + a.getPosition() + " dur=" + a.getDuration() + " item=" + (a.getCurrentItem()==null?null:a.getCurrentItem().title)); }
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void explore() throws Exception
    {
        long t0 = System.currentTimeMillis();
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        System.out.println("## launch ms " + (System.currentTimeMillis() - t0));
        runner.menu(home, "Media");
        Activity a = runner.runUntil(() -> AppRunner.texts(runner.current()).contains("Sunday Sermons (audio)"));
        AppRunner.tap(a, "Sunday Sermons (audio)");
        AudioPlayer ap = AudioPlayer.getInstance();
        Activity m = runner.runUntil(() -> runner.current() instanceof MediaActivity && ap.getState() == PlaybackState.Started);
        System.out.println("## open ms " + (System.currentTimeMillis() - t0));
        p("started", ap);
        System.out.println("## texts " + AppRunner.texts(m));
        View play = m.findViewById(R.id.nowplaying_play);
        System.out.println("## play btn vis=" + play.getVisibility() + " enabled=" + play.isEnabled() + " desc=" + play.getContentDescription());
        play.performClick();
        runner.runUntil(() -> true);
        p("after play tap", ap);
        System.out.println("## play btn vis=" + play.getVisibility() + " enabled=" + play.isEnabled() + " desc=" + play.getContentDescription());
        touch(m.findViewById(R.id.nowplaying_forward));
        runner.runUntil(() -> true);
        p("after fwd", ap);
        System.out.println("## texts " + AppRunner.texts(m));
        android.widget.SeekBar seek = m.findViewById(R.id.nowplaying_seek);
        System.out.println("## seek enabled=" + seek.isEnabled() + " max=" + seek.getMax() + " prog=" + seek.getProgress());
        ap.seekTo(60000);
        runner.runUntil(() -> true);
        p("after seek", ap);
        System.out.println("## seek enabled=" + seek.isEnabled() + " max=" + seek.getMax() + " prog=" + seek.getProgress());
        System.out.println("## texts " + AppRunner.texts(m));
        System.out.println("## log " + runner.server.log() + runner.playTracking.uploads());
        System.out.println("## total ms " + (System.currentTimeMillis() - t0));
    }

    @Test
    public void exploreVideo() throws Exception
    {
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        runner.menu(home, "Media");
        Activity a = runner.runUntil(() -> AppRunner.texts(runner.current()).contains("Service Videos"));
        AppRunner.tap(a, "Service Videos");
        AudioPlayer ap = AudioPlayer.getInstance();
        Activity m = runner.runUntil(() -> runner.current() instanceof MediaActivity && ap.getState() == PlaybackState.Started);
        p("video started", ap);
        System.out.println("## video " + ap.videoMode + " hasVideo=" + ap.hasVideo() + " texts " + AppRunner.texts(m));
        View frame = m.findViewById(R.id.video_frame);
        System.out.println("## frame " + frame + " vis=" + (frame == null ? -1 : frame.getVisibility()));
        View surface = m.findViewById(R.id.surface_view);
        System.out.println("## surface " + surface + " vis=" + (surface == null ? -1 : surface.getVisibility()));
        System.out.println("## shutter vis=" + m.findViewById(R.id.video_shutter_view).getVisibility() + " loaded=" + ap.isPlaylistLoaded() + " attached=" + org.robolectric.util.ReflectionHelpers.getField(frame, "player"));
        runner.deliverServiceStarts();
        android.app.NotificationManager nm = (android.app.NotificationManager) m.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        System.out.println("## notifications " + org.robolectric.Shadows.shadowOf(nm).getAllNotifications());
        for (android.app.Notification n : org.robolectric.Shadows.shadowOf(nm).getAllNotifications()) {
            System.out.println("## n " + n.extras + " actions=" + (n.actions == null ? 0 : n.actions.length));
        }
        android.content.Intent b = new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON).setClass(m, MediaIntentReceiver.class)
            .putExtra(android.content.Intent.EXTRA_KEY_EVENT, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        m.sendBroadcast(b);
        runner.runUntil(() -> true);
        p("after media button", ap);
        System.out.println("## log " + runner.server.log());
    }
}

package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest
{
    @Test
    public void explore() throws Exception
    {
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        System.out.println("HOME " + AppRunner.texts(home));
        runner.menu(home, "Media");
        Activity a = runner.runUntil(() -> AppRunner.texts(runner.current()).contains("Sunday Sermons (audio)"));
        System.out.println("MEDIA " + a + " " + AppRunner.texts(a));
        AppRunner.tap(a, "Sunday Sermons (audio)");
        Activity p = runner.runUntil(() -> runner.current() instanceof MediaActivity);
        runner.runUntil(() -> false);
    }
}

package com.lanmetra.thechurchapp.handlers.inbox;

import android.app.Activity;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest
{
    @Test
    public void inbox() throws Exception
    {
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        System.out.println("HOME " + AppRunner.texts(home));
        AppRunner.tapMenuRow(home, "Inbox");
        Activity a = runner.runUntil(() -> runner.current() instanceof InboxActivity && AppRunner.texts(runner.current()).contains("Welcome to the app"));
        System.out.println("INBOX " + AppRunner.texts(a));
        System.out.println("LOG " + runner.server.log());
    }

    @Test
    public void settings() throws Exception
    {
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Settings");
        Activity a = runner.runUntil(() -> runner.current() instanceof com.lanmetra.thechurchapp.handlers.settings.SettingsActivity && AppRunner.texts(runner.current()).contains("Sermon alerts"));
        System.out.println("SETTINGS " + AppRunner.texts(a));
        System.out.println("LOG " + runner.server.log());
    }
}

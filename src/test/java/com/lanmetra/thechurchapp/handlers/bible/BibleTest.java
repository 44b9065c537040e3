package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    @Test
    public void probe()
    {
        MainActivity home = runner.launch(null);
        AppRunner.tap(home, "Bible");
        runner.runUntil(() -> {
            WebView web = home.findViewById(R.id.bible_webview);
            return web != null && shadowOf(web).getLastLoadedUrl() != null;
        });
        WebView web = home.findViewById(R.id.bible_webview);
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        System.out.println("TEXTS " + AppRunner.texts(home));
        home.findViewById(R.id.actionbar_title).performClick();
        Activity picker = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("John"));
        System.out.println("PICKER " + AppRunner.texts(picker));
        AppRunner.tap(picker, "John");
        runner.runUntil(() -> AppRunner.texts(picker).contains("John 2"));
        System.out.println("PICKER2 " + AppRunner.texts(picker));
        AppRunner.tap(picker, "John 2");
        runner.runUntil(() -> picker.isFinishing());
        runner.returnFromFinished();
        runner.runUntil(() -> shadowOf(web).getLastLoadedUrl().endsWith("JHN/2"));
        System.out.println("URL " + shadowOf(web).getLastLoadedUrl());
        System.out.println("TEXTS " + AppRunner.texts(home));
        System.out.println("LOG " + runner.server.log());
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fcbhbible:playlist:ENG:STD:JHN:2:PARAMETERS?org=7");
        System.out.println("HANDLED " + handled);
        Activity media = runner.runUntil(() -> runner.current() instanceof com.lanmetra.thechurchapp.media.MediaActivity);
        runner.runUntil(() -> AppRunner.texts(media).contains("John 2"));
        System.out.println("MEDIA " + AppRunner.texts(media));
        System.out.println("LOG " + runner.server.log());
    }
}

package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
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
        System.out.println("HOME " + AppRunner.texts(home));
        runner.tapSideMenuRow(home, "Devotions");
        Activity reader = runner.runUntil(() -> runner.current() instanceof FullscreenFragmentActivity
                && runner.current().findViewById(R.id.viewPager) != null
                && ((ViewPager) runner.current().findViewById(R.id.viewPager)).getAdapter() != null);
        System.out.println("READER " + reader.getClass() + " " + AppRunner.texts(reader) + " title " + reader.getTitle());
        ViewPager pager = reader.findViewById(R.id.viewPager);
        System.out.println("PAGES " + pager.getAdapter().getCount() + " cur " + pager.getCurrentItem() + " children " + pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) System.out.println(" page " + shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        pager.setCurrentItem(1);
        runner.runDrawingUntil(reader, () -> true);
        System.out.println("READER2 " + AppRunner.texts(reader));
        reader.findViewById(R.id.drawer_menu_button).performClick();
        runner.runDrawingUntil(reader, () -> AppRunner.texts(reader).contains("Advent readings"));
        System.out.println("READER3 " + AppRunner.texts(reader));
        AppRunner.tap(reader, "Advent readings");
        runner.runUntil(() -> true);
        System.out.println("READER4 " + pager.getCurrentItem() + AppRunner.texts(reader));
        System.out.println("LOG " + runner.server.log());
    }
}

package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs S1-S3 and C1: the app starts from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    @Test
    public void homeShowsTheStructureTabsAndTheFirstTabsRows()
    {
        MainActivity home = runner.launch(null);
        List<String> texts = AppRunner.texts(runner.runUntil(() -> AppRunner.texts(home).contains("About Us")));
        assertTrue(texts.toString(), texts.containsAll(List.of("Grace Hill Chapel", "Home", "Sermons", "Featured", "Events", "Bible")));
        assertTrue(texts.toString(), texts.containsAll(List.of("About Us", "Events")));
        assertTrue(runner.server.log().contains("GET /feeds/home.xml 200"));
    }

    @Test
    public void aFailingSetupEndsOnTheErrorScreenAndRetryRelaunches()
    {
        System.setProperty("api.base_url", "http://127.0.0.1:1");
        runner.start(new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class));
        Activity error = runner.runUntil(() -> runner.current() instanceof ErrorActivity);

        System.setProperty("api.base_url", runner.server.base());
        error.findViewById(com.lanmetra.thechurchapp.s_7NXQJS.R.id.button).performClick();
        runner.runUntil(() -> runner.home() != null);
        assertTrue(runner.server.log().contains("GET /feeds/home.xml 200"));
    }

    @Test
    public void aSapDeepLinkOpensItsScreenAfterHome()
    {
        String json = "{\"handler\":\"table\",\"url\":\"" + runner.server.base() + "/feeds/about.xml\"}";
        String encoded = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        MainActivity home = runner.launch(Uri.parse("sap7nxqjs://sap/" + encoded));
        Activity opened = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
        assertTrue(AppRunner.texts(opened).contains("Founded in 1952"));
        assertTrue(home.contentInitialized);
    }

    @Test
    public void anHttpsShortLinkIsResolvedThroughItsHeaderAndOpensItsScreen() throws Exception
    {
        String tls = runner.server.startTls();
        runner.server.route("/s/", (request, server) -> new ApiServer.Response(200, "").header("X-Sap-Short-Url", tls + "/deeplink/about"));
        runner.server.route("/deeplink/", (request, server) -> new ApiServer.Response(200, "sap7nxqjs://sap/" + Base64.encodeToString(
                ("{\"handler\":\"table\",\"url\":\"" + server.base() + "/feeds/about.xml\"}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP)));
        runner.launch(Uri.parse(tls + "/s/about"));
        runner.runUntil(() -> runner.current() instanceof FragmentHostActivity && AppRunner.texts(runner.current()).contains("Our Story"));
        assertTrue(runner.server.log().toString(), runner.server.log().containsAll(List.of("HEAD /s/about 200", "GET /deeplink/about 200")));
    }

    @Test
    public void aRowTapOpensItsHandlerInFragmentHostActivity()
    {
        MainActivity home = runner.launch(null);
        AppRunner.tap(home, "About Us");
        Activity opened = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
        assertEquals(FragmentHostActivity.class, opened.getClass());
    }
}

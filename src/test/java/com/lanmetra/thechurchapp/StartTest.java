package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Set anew by setUp before each test.
     */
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
        // runUntil hands back the screen it waited on. Waiting for "About Us", a row of the first
        // tab's feed, means the rows have loaded before texts is read for the assertions.
        List<String> texts = AppRunner.texts(runner.runUntil(() -> AppRunner.texts(home).contains("About Us")));
        assertTrue(texts.toString(), texts.containsAll(List.of("Grace Hill Chapel", "Home", "Sermons", "Featured", "Events", "Bible")));
        assertTrue(texts.toString(), texts.containsAll(List.of("About Us", "Events")));
        // Shows that the rows came from a successful request for the home feed.
        assertTrue(runner.server.log().contains("GET /feeds/home.xml 200"));
    }

    @Test
    public void aFailingSetupEndsOnTheErrorScreenAndRetryRelaunches()
    {
        // The API base is pointed at a loopback port where the setup's requests fail, so the
        // splash ends on ErrorActivity instead of reaching home.
        System.setProperty("api.base_url", "http://127.0.0.1:1");
        runner.start(new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Activity error = runner.runUntil(() -> runner.current() instanceof ErrorActivity);

        // The working base URL is set again before the retry is clicked, so the relaunch's
        // requests reach the server and home appears.
        System.setProperty("api.base_url", runner.server.base());
        error.findViewById(R.id.button).performClick();
        runner.runUntil(() -> runner.home() != null);
        assertTrue(runner.server.log().contains("GET /feeds/home.xml 200"));
    }

    @Test
    public void aSapDeepLinkOpensItsScreenAfterHome()
    {
        // The handler JSON names the "table" handler and the about feed on this server.
        String json = "{\"handler\":\"table\",\"url\":\"" + runner.server.base() + "/feeds/about.xml\"}";
        // URL_SAFE keeps '+' and '/' out of the encoding and NO_WRAP keeps out line breaks, so the
        // encoded JSON stays one path segment of the Uri.
        String encoded = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        MainActivity home = runner.launch(Uri.parse("sap7nxqjs://sap/" + encoded));
        Activity opened = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
        assertTrue(AppRunner.texts(opened).contains("Founded in 1952"));
        // The deep link's screen opened on top, yet home still finished its own content setup.
        assertTrue(home.contentInitialized);
    }

    @Test
    public void anHttpsShortLinkIsResolvedThroughItsHeaderAndOpensItsScreen() throws Exception
    {
        // startTls gives the server an https base, and the short link launched below is built on
        // it.
        String tls = runner.server.startTls();
        // The short link answers with a header that points to /deeplink/about, and that route's
        // body is the sap link to the about feed. This makes two hops before the screen opens.
        runner.server.route("/s/", (request, server) -> new ApiServer.Response(200, "").header("X-Sap-Short-Url", tls + "/deeplink/about"));
        runner.server.route("/deeplink/", (request, server) -> new ApiServer.Response(200, "sap7nxqjs://sap/" + Base64.encodeToString(
                ("{\"handler\":\"table\",\"url\":\"" + server.base() + "/feeds/about.xml\"}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP)));
        runner.launch(Uri.parse(tls + "/s/about"));
        runner.runUntil(() -> runner.current() instanceof FragmentHostActivity && AppRunner.texts(runner.current()).contains("Our Story"));
        // Both hops must appear: a HEAD for the short link, whose header is read, then a GET for
        // the deep link it named.
        assertTrue(runner.server.log().toString(), runner.server.log().containsAll(List.of("HEAD /s/about 200", "GET /deeplink/about 200")));
    }

    @Test
    public void aRowTapOpensItsHandlerInFragmentHostActivity()
    {
        MainActivity home = runner.launch(null);
        runner.runUntil(() -> AppRunner.texts(home).contains("About Us"));
        AppRunner.tap(home, "About Us");
        Activity opened = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
        assertEquals(FragmentHostActivity.class, opened.getClass());
    }

    /**
     * The sw720dp qualifier gives a tablet-width screen.
     */
    @Test
    @Config(qualifiers = "sw720dp")
    public void aTabletGetsThePhoneOnlyScreen()
    {
        runner.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Activity error = runner.runUntil(() -> runner.current() instanceof ErrorActivity);
        assertTrue(AppRunner.texts(error).toString(), AppRunner.texts(error).contains("This app is made for phones."));
        // The empty log shows that the phone-only check ends the start before any request is made.
        assertTrue(runner.server.log().isEmpty());
    }

    @Test
    public void theCarouselTabShowsItsFeaturedPagerAndRows()
    {
        MainActivity home = runner.launch(null);
        AppRunner.tap(home, "Featured");
        runner.runUntil(() -> AppRunner.texts(home).containsAll(List.of("Christmas Eve", "New Year Prayer", "Youth Group", "Choir")));
        // The featured pager must hold exactly two pages.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.featured_pager)).getAdapter().getCount());
    }
}

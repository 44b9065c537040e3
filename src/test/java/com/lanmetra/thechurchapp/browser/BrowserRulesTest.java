package com.lanmetra.thechurchapp.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssItem;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The rules the browser and feed jobs rest on: which URLs the browser takes over, and how RSS and Atom feeds read. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest
{
    @Test
    public void theBrowserInterceptsTheUrlsItHandles() throws Exception
    {
        AppRunner runner = new AppRunner();
        AppRunner.tapMenuRow(runner.launch(null), "Welcome");
        Activity welcome = runner.runUntil(() -> BrowserJobsTest.loaded(runner.current()) != null);
        WebView web = BrowserJobsTest.webView(welcome);
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String base = runner.server.base();

        // A plain page is left to the WebView; an unknown lanmetra:// link is swallowed.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/pages/signup.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://nothing"));
        assertNull(app.getNextStartedActivity());

        // Media goes to a viewer outside; so do YouTube links and phone numbers.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "/media/track1.mp3"));
        Intent audio = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals("audio/mp3", audio.getType());
        assertTrue(client.shouldOverrideUrlLoading(web, "vnd.youtube:abc123"));
        assertEquals("vnd.youtube:abc123", app.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://phone?number=5550100"));
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        // An email link opens a chooser over a send intent with its address, subject and body.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://email?subject=Hello%20there&address=office@gracehill.example&body=See%20you"));
        Intent send = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("office@gracehill.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello there", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // An intent:// link loads its browser fallback in the same view.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url="
                + Uri.encode(base + "/pages/signup.html") + ";end"));
        assertEquals(base + "/pages/signup.html", shadowOf(web).getLastLoadedUrl());

        // A sap link to an internal browser page swaps the page in the same view.
        String sap = "{\"handler\":\"internalBrowser\",\"contentUrl\":\"" + base + "/pages/volunteers.html\"}";
        assertTrue(client.shouldOverrideUrlLoading(web, "sap7nxqjs://sap/"
                + Base64.encodeToString(sap.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
        assertEquals(base + "/pages/volunteers.html", shadowOf(web).getLastLoadedUrl());

        // A page's location request is answered through its callback: the fix, else the error.
        String callback = "{\"requests\":[{\"id\":\"CURRENT_LOCATION\",\"method\":\"GET\",\"callback\":{\"name\":\"app.onLoc\","
                + "\"args\":[{\"name\":\"LAT\"},{\"name\":\"LNG\"},{\"name\":\"ERROR\"}]}}]}";
        String callbackUrl = "browser://callback/" + Base64.encodeToString(callback.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) welcome.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        assertTrue(client.shouldOverrideUrlLoading(web, callbackUrl));
        assertEquals("app.onLoc(0,0,\"Location unavailable\")", shadowOf(web).getLastEvaluatedJavascript());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-74.25);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        assertTrue(client.shouldOverrideUrlLoading(web, callbackUrl));
        assertEquals("app.onLoc(40.5,-74.25,null)", shadowOf(web).getLastEvaluatedJavascript());

        // lanmetra://{handler}?link= opens that handler's screen; close=1 ends the browser.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://table?link=" + Uri.encode(base + "/feeds/about.xml")));
        runner.runUntil(() -> runner.current() instanceof FragmentHostActivity && AppRunner.texts(runner.current()).contains("Our Story"));
        // A parameter without a value does not stop the link.
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://table?link=" + Uri.encode(base + "/feeds/about.xml") + "&title="));
        assertTrue(client.shouldOverrideUrlLoading(web, "lanmetra://internalBrowser?close=1"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void rssAndAtomFeedsReadTheirTitlesItemsAndDates() throws Exception
    {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        RssHandler news = parse("news.xml");
        assertEquals("Grace Hill News", news.title);
        assertEquals(2, news.messages.size());
        RssItem drive = news.messages.get(0);
        assertEquals("news-1", drive.getId());
        assertEquals("http://h/pages/food-drive.html", drive.getLink());
        // content:encoded is the article; the description, as plain text, its summary.
        assertTrue(drive.getContent().startsWith("<h1>Food drive</h1>"));
        assertEquals("Drop off canned goods at the front doors.", drive.getSummary());
        assertEquals("2030-12-02 09:00", utc.format(drive.getDate()));
        assertEquals("Sign-ups for the winter small groups are open.", news.messages.get(1).getContent());

        RssHandler blog = parse("blog-atom.xml");
        assertEquals("Pastor's Blog", blog.title);
        RssItem advent = blog.messages.get(0);
        assertEquals("urn:gracehill:blog:advent-1", advent.getId());
        assertEquals("http://h/pages/advent-1.html", advent.getLink());
        // published wins over updated; a link without rel is the page.
        assertEquals("2030-12-01 08:00", utc.format(advent.getDate()));
        RssItem thanks = blog.messages.get(1);
        assertEquals("http://h/pages/volunteers.html", thanks.getLink());
        assertEquals("2030-11-20 12:00", utc.format(thanks.getDate()));
        assertEquals("Thank you to everyone who served this fall.", thanks.getSummary());

        // Without a guid the read mark is kept under the link, else the title; an unknown date is none.
        RssHandler bare = new RssHandler();
        bare.getParser().parse("<rss><channel><title>T</title><item><title>A</title><link>http://h/a</link><pubDate>soon</pubDate></item>"
                + "<item><title>B</title></item></channel></rss>", bare);
        assertEquals("http://h/a", bare.messages.get(0).getId());
        assertNull(bare.messages.get(0).getDate());
        assertEquals("B", bare.messages.get(1).getId());

        // An Atom text of type xhtml is read as its text.
        RssHandler xhtml = new RssHandler();
        xhtml.getParser().parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><title type=\"xhtml\">"
                + "<div xmlns=\"http://www.w3.org/1999/xhtml\">A <b>B</b></div></title></entry></feed>", xhtml);
        assertEquals("A B", xhtml.messages.get(0).getTitle());
    }

    private static RssHandler parse(String name) throws Exception
    {
        RssHandler handler = new RssHandler();
        String feed = new String(Files.readAllBytes(Paths.get("stubs/content/feeds/rss", name)), StandardCharsets.UTF_8);
        handler.getParser().parse(feed.replace("{{base}}", "http://h"), handler);
        return handler;
    }
}

/*
 * Drives the app through AppRunner from its launch against the runner's stub server, taps rows and
 * buttons on the media and event detail screens, and checks the intents they start, read one by
 * one with runner.nextIntent(). Intents wrapped in a system chooser are unwrapped with inner
 * before their extras are checked. One test downloads a sermon from its detail screen and follows
 * it to the downloads screen. The last test builds system handlers directly from JSON actions and
 * navigates them from the home screen.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaDownloadsActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media detail and its download, the event detail and the system handlers, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets its own runner, and with it the runner.server that the tests route
        // requests through and read addresses from.
        runner = new AppRunner();
    }

    /** Opens a tab of the home, then its row, and returns the screen once it shows the text. */
    private Activity open(String tab, String row, String shown)
    {
        // launch(null) opens the home screen. runUntil then waits for the row's text, since the
        // tab's content shows up only some time after the tap.
        AppRunner.tap(runner.launch(null), tab);
        runner.runUntil(() -> AppRunner.texts(runner.current()).contains(row));
        AppRunner.tap(runner.current(), row);
        // The value returned is the activity that met the condition: a FragmentHostActivity that
        // already shows the expected text, so a screen still loading is never returned.
        return runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains(shown));
    }

    private static Intent inner(Intent chooser)
    {
        // Share and e-mail actions arrive wrapped in a chooser. The chooser action is asserted,
        // and the intent it carries under EXTRA_INTENT is returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mediaDetailShowsTheFeedAndItsButtonsHandOn()
    {
        Activity detail = open("Sermons", "Faith That Works", "Pastor Ruth Alder");
        List<String> texts = AppRunner.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(List.of("Faith That Works", "James 2:14-26", "Sunday service", "Listen",
                "Sermon Notes", "Outline (PDF)", "Twitter", "Email", "Sermon")));
        assertTrue(texts.toString(), texts.contains("What does a living faith look like from Monday to Saturday? A look at James 2."));

        // a button's internal browser goes out to the system's browser
        AppRunner.tap(detail, "Sermon Notes");
        // Each tap is followed by exactly one nextIntent read, pairing every started intent with
        // the tap that caused it.
        Intent browser = runner.nextIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(runner.server.base() + "/pages/sermon1.html", browser.getDataString());

        // the sharing view's e-mail carries the feed's subject and body
        AppRunner.tap(detail, "Email");
        Intent email = inner(runner.nextIntent());
        assertEquals("Faith That Works", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the feed's text followed by the page address under the server's base.
        assertEquals("Listen to this sermon: " + runner.server.base() + "/pages/sermon1.html", email.getStringExtra(Intent.EXTRA_TEXT));

        // Listen hands the sermon to the player and opens the player's screen
        AppRunner.tap(detail, "Listen");
        assertEquals(MediaActivity.class.getName(), runner.nextIntent().getComponent().getClassName());
    }

    @Test
    public void aMediaDetailNotPlayedYetDownloadsAndItsDownloadOffersItsSharing() throws InterruptedException
    {
        // A sermon whose feed gives what its share menu shares, and whose album art can't be had.
        runner.server.route("/feeds/detail/sermon.xml", (request, server) -> new ApiServer.Response(200, server.file("feeds/detail/sermon.xml")
                .replace("<sapid>", "<defaultBody>Listen to this sermon</defaultBody><sapid>")));
        runner.server.route("/images/sermon1.png", (request, server) -> new ApiServer.Response(404, "Not Found"));
        Activity detail = open("Sermons", "Faith That Works", "Pastor Ruth Alder");
        // The cap on the play button starts a download of a sermon not yet played, and the test
        // takes the first library item to be that download.
        View cap = detail.findViewById(com.lanmetra.thechurchapp.AppResources.R.id.detail_play_audio_button_action_cap);
        cap.performClick();
        PlaylistItem download = PlaylistLibrary.getItems().get(0);
        runner.runUntil(() -> download.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE);

        // Once downloaded, the cap opens the downloads screen, where holding the track offers to share it.
        cap.performClick();
        Activity downloads = runner.runUntil(() -> runner.current() instanceof MediaDownloadsActivity
                && AppRunner.texts(runner.current()).contains("Faith That Works"));
        // The screen fetches the missing art again as it opens; the art's failure leaves the downloaded track as it is.
        String art = download.getAlbumArtUrl().toString();
        // Waits for the art fetch to end, then sleeps and runs the loop once more, so any callback
        // from the failed fetch has run before the state is checked.
        runner.runUntil(() -> !com.lanmetra.util.download.NetworkUtil.isDownloading(art));
        Thread.sleep(200);
        runner.runUntil(() -> true);
        assertEquals(PlaylistItem.DownloadState.DOWNLOAD_COMPLETE, download.downloadState);
        // Track rows are tagged with their PlaylistItem, so the row for this download is found by
        // that tag and long-pressed to bring up the share item.
        downloads.getWindow().getDecorView().findViewWithTag(download).performLongClick();
        runner.runUntil(() -> downloads.findViewById(com.lanmetra.thechurchapp.AppResources.R.id.menuitem_share) != null);
        // Removes the download so the library does not keep it after the test.
        PlaylistLibrary.deleteItem(download, false);
    }

    @Test
    public void eventDetailShowsItsDateAndPlaceAndItsButtonsAct()
    {
        Activity event = open("Events", "Carol Night", "Songs and stories by candlelight");
        List<String> texts = AppRunner.texts(event);
        assertTrue(texts.toString(), texts.containsAll(List.of("Carol Night", "Friday, December 20, 2030 7:00 PM - 9:00 PM",
                "Grace Hill Chapel", "12 Hill Road, Springfield", "Email", "Phone", "Link", "Childcare")));

        AppRunner.tap(event, "Email");
        assertArrayEquals(new String[] {"events@gracehill.example"},
                inner(runner.nextIntent()).getStringArrayExtra(Intent.EXTRA_EMAIL));

        AppRunner.tap(event, "Phone");
        Intent dial = runner.nextIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent is started directly, not wrapped in a chooser.
        assertEquals("tel:5550100", dial.getDataString());

        AppRunner.tap(event, "Link");
        assertEquals(runner.server.base() + "/pages/signup.html", runner.nextIntent().getDataString());
    }

    /** Handlers as rows and buttons carry them in their JSON actions, navigated from the home. */
    private Intent navigate(Activity home, String json)
    {
        ((NavigationHandler) ActionHandler.CreateHandler(json)).navigate(home);
        // Each navigate call is followed by one read, returning the intent the handler started.
        return runner.nextIntent();
    }

    @Test
    public void systemHandlersStartTheSystemsIntents()
    {
        MainActivity home = runner.launch(null);
        String page = runner.server.base() + "/pages/signup.html";

        // The shared text is the body, a space, then the url, so the body Join us gives Join us
        // followed by the page address.
        Intent share = inner(navigate(home, "[{\"handler\":\"defaultShare\",\"url\":\"" + page + "\",\"body\":\"Join us\"}]"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Join us " + page, share.getStringExtra(Intent.EXTRA_TEXT));

        // The markup stays in EXTRA_HTML_TEXT while EXTRA_TEXT carries the text without tags, so
        // <b>Join us</b> gives Join us.
        Intent html = inner(navigate(home, "[{\"handler\":\"htmlShare\",\"body\":\"<b>Join us</b>\"}]"));
        assertEquals("<b>Join us</b>", html.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals("Join us", html.getStringExtra(Intent.EXTRA_TEXT));

        // The mailto: scheme is dropped, and the remaining address becomes the single recipient.
        Intent email = inner(navigate(home, "[{\"handler\":\"email\",\"url\":\"mailto:office@gracehill.example\"}]"));
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"office@gracehill.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent dial = navigate(home, "[{\"handler\":\"phone\",\"url\":\"tel:+1 (555) 0100\"}]");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the digits of the number are kept: +1 (555) 0100 becomes 15550100.
        assertEquals("tel:15550100", dial.getDataString());

        // Both handlers open the url as a plain VIEW intent. The handler name is passed as the
        // assertion message, so a failure shows which handler broke.
        for (String name : new String[] {"externalBrowser", "twitter"}) {
            Intent view = navigate(home, "[{\"handler\":\"" + name + "\",\"url\":\"" + page + "\"}]");
            assertEquals(name, Intent.ACTION_VIEW, view.getAction());
            assertEquals(name, page, view.getDataString());
        }
    }
}

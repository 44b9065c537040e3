/*
 * Opens the browser-based screens from a home launched in setUp. These are the welcome page with
 * its bar, actions and in-app link scheme, the news feed with its read flags, the bulletin PDF
 * download and hand-off through the file provider, search, and feedback. The static helpers
 * webView, shown and loaded accept a null activity or a missing view. This lets runUntil lambdas
 * probe runner.current() before the awaited screen exists. loaded reads the last URL given to a
 * WebView through its Robolectric shadow.
 */
package com.lanmetra.thechurchapp.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.util.FileDownloader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The browser's screens and the search, run from the app's start through the side menu and the action bar. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest
{
    private AppRunner runner;
    private MainActivity home;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
        home = runner.launch(null);
    }

    @Test
    public void welcomeLoadsItsPageAndItsLinksGoWhereTheCodeSends()
    {
        AppRunner.tapMenuRow(home, "Welcome");
        // Waits until the current screen has a WebView that has been given a URL.
        WebView web = webView(runner.runUntil(() -> loaded(runner.current()) != null));
        assertEquals(runner.server.base() + "/pages/welcome.html", shadowOf(web).getLastLoadedUrl());

        Activity welcome = runner.current();
        assertTrue(shown(welcome, R.id.browser_bar));
        welcome.findViewById(R.id.browser_refresh).performClick();
        // The refresh button reloads the page exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        welcome.findViewById(R.id.browser_actions).performClick();
        // The first item of the actions dialog opens the current page outside the app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(runner.server.base() + "/pages/welcome.html", outside.getDataString());

        // The internalBrowser link carries its target in the link parameter, and Uri.encode
        // escapes it so it survives as one query value.
        String sermon = "lanmetra://internalBrowser?link=" + Uri.encode(runner.server.base() + "/pages/sermon1.html");
        // true means the client handled the link itself, which here opens a new browser screen on
        // the sermon page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sermon));
        Activity notes = runner.runUntil(() -> (runner.server.base() + "/pages/sermon1.html").equals(loaded(runner.current())));

        WebView notesWeb = webView(notes);
        // A PDF link is handled the same way, ending on the screen whose launch button is shown.
        assertTrue(shadowOf(notesWeb).getWebViewClient().shouldOverrideUrlLoading(notesWeb, runner.server.base() + "/files/bulletin.pdf"));
        runner.runUntil(() -> shown(runner.current(), R.id.pdf_launch));
    }

    @Test
    public void newsListsTheFeedAndATapOpensTheItemAndMarksItRead()
    {
        AppRunner.tapMenuRow(home, "News");
        Activity list = runner.runUntil(() -> AppRunner.texts(runner.current()).contains("Food drive this Saturday"));
        assertTrue(AppRunner.texts(list).containsAll(List.of("Grace Hill News", "New small groups", "Drop off canned goods at the front doors.")));
        View row = AppRunner.row(list, "Food drive this Saturday");
        // A visible flag marks the item as not yet read.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_viewed_flag).getVisibility());

        AppRunner.tap(list, "Food drive this Saturday");
        Activity item = runner.runUntil(() -> runner.current() != list && loaded(runner.current()) != null);
        // The item is loaded as a data URL. The text after its first comma is the Base64 of the
        // page, which is decoded to check the body.
        String page = new String(Base64.decode(loaded(item).substring(loaded(item).indexOf(",") + 1), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Drop off canned goods at the front doors from 9 to 12."));
        assertTrue(AppRunner.texts(item).contains("Food drive this Saturday"));
        // The same row view now hides its flag, so opening the item marked it read in the list.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.item_viewed_flag).getVisibility());
    }

    @Test
    public void bulletinIsDownloadedAndOpenedThroughTheFileProvider() throws Exception
    {
        AppRunner.tapMenuRow(home, "Bulletin");
        Activity screen = runner.runUntil(() -> shown(runner.current(), R.id.pdf_launch));
        assertTrue(runner.server.log().contains("GET /files/bulletin.pdf 200"));

        screen.findViewById(R.id.pdf_launch).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed over as a content URI of the app's provider authority, not as a file
        // path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.lanmetra.thechurchapp.s_7NXQJS.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/" + PDFHandler.TEMP_FILENAME));
        // The downloaded temp file must match the source file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/files/bulletin.pdf")),
                Files.readAllBytes(new File(FileDownloader.getStorageDir(), PDFHandler.TEMP_FILENAME).toPath()));
    }

    @Test
    public void searchOpensTheSearchUrlInTheBrowser()
    {
        // Selecting the search item opens the search URL in the in-app browser.
        home.onOptionsItemSelected(shadowOf(home).getOptionsMenu().findItem(R.id.menuitem_search));
        runner.runUntil(() -> (runner.server.base() + "/pages/search.html").equals(loaded(runner.current())));
    }

    @Test
    public void feedbackOpensTheFeedbackFormOutside()
    {
        AppRunner.tapMenuRow(home, "Feedback");
        Intent intent = runner.nextIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Feedback opens its form outside the app with ACTION_VIEW.
        assertTrue(intent.getDataString(), intent.getDataString().startsWith("https://vendor.forms.example/forms/feedback/"));
    }

    static WebView webView(Activity activity)
    {
        // Returns null when there is no activity or no browser WebView on the screen.
        return activity == null ? null : (WebView) activity.findViewById(R.id.browser_webview);
    }

    static boolean shown(Activity activity, int id)
    {
        View view = activity == null ? null : activity.findViewById(id);
        // isShown also requires every parent to be visible, not only the view itself.
        return view != null && view.isShown();
    }

    static String loaded(Activity activity)
    {
        WebView web = webView(activity);
        // null when no browser WebView is present, otherwise the last URL it was given.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }
}

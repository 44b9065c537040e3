/*
 * Exercises the Bible screen from two entry points: the main Bible tab and a Bible row under More.
 * The web page talks to the app through fcbhbible: URLs handed to the WebViewClient. A newchapter
 * address sets the title, the title opens a book and chapter picker that loads the picked chapter,
 * and a playlist address opens the media screen. A route on the stub server records the playlist
 * queries, and the server's request log confirms which feeds and JSON files were fetched.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.stubs.ShadowDeviceWebView;
import org.robolectric.shadow.api.Shadow;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bible tab loads its feed, its title opens the book and chapter picker; the chapter audio. */
@RunWith(RobolectricTestRunner.class)
public class BibleTest
{
    @Test
    public void bibleTabShowsTheChapterPickerLoadsThePickedChapterAndItsAudioLinkPlaysIt() throws Exception
    {
        AppRunner runner = new AppRunner();
        List<String> playlistQueries = new ArrayList<>();
        // Each playlist request's query is recorded, and the log check below still expects the
        // request to be answered with 200.
        runner.server.route("/bible/playlist/", (request, server) -> {
            playlistQueries.add(request.query);
            return null;
        });
        MainActivity home = runner.launch(null);
        AppRunner.tap(home, "Bible");
        // Waits until the web view exists and has been given a URL, because it only appears once
        // the tab's feed has loaded.
        runner.runUntil(() -> home.findViewById(R.id.bible_webview) != null
                && shadowOf((WebView) home.findViewById(R.id.bible_webview)).getLastLoadedUrl() != null);
        WebView web = home.findViewById(R.id.bible_webview);
        WebViewClient page = shadowOf(web).getWebViewClient();
        // Without a picked chapter, the default address is language ENG, version STD, book GEN,
        // chapter 1.
        assertEquals(runner.server.base() + "/bible/auto/ENG/STD/GEN/1", shadowOf(web).getLastLoadedUrl());

        // Once loaded, the page is asked for the book's title and answers with the chapter's address.
        String script = ((ShadowDeviceWebView) Shadow.extract(web)).getLastJavascript();
        assertTrue(script, script.contains("bookTitle(\"GEN\") + ':1'"));
        // The page's answer is intercepted (true), and its book and chapter become the action-bar
        // title "Genesis 1".
        assertTrue(page.shouldOverrideUrlLoading(web, "fcbhbible:newchapter:Genesis:1"));
        TextView title = home.findViewById(R.id.actionbar_title);
        assertEquals("Genesis 1", title.getText().toString());

        // The title opens the picker: a book, then a chapter.
        title.performClick();
        // The picker first lists the books; tapping one replaces the list with that book's
        // chapters.
        Activity picker = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("John"));
        assertTrue(AppRunner.texts(picker).contains("Genesis"));
        AppRunner.tap(picker, "John");
        runner.runUntil(() -> AppRunner.texts(picker).contains("John 2"));
        AppRunner.tap(picker, "John 2");
        // Picking a chapter finishes the picker, and returnFromFinished hands its result back to
        // the Bible screen, which then loads JHN/2.
        assertTrue(picker.isFinishing());
        runner.returnFromFinished();
        assertEquals(runner.server.base() + "/bible/auto/ENG/STD/JHN/2", shadowOf(web).getLastLoadedUrl());
        assertEquals("John 2", title.getText().toString());

        // The page's listen link opens the book's playlist at the chapter.
        assertTrue(page.shouldOverrideUrlLoading(web, "fcbhbible:playlist:ENG:STD:JHN:2:PARAMETERS?org=7"));
        Activity media = runner.runUntil(() -> runner.current() instanceof MediaActivity
                && AppRunner.texts(runner.current()).contains("John 2"));
        // The text after PARAMETERS and its following character is passed on after playlist=true,
        // so org=7 becomes "playlist=true&org=7".
        assertEquals(List.of("playlist=true&org=7"), playlistQueries);
        assertTrue(runner.server.log().containsAll(List.of("GET /feeds/bible.xml 200", "GET /bible/books/ENG/STD.json 200",
                "GET /bible/chapters/ENG/STD/JHN.json 200", "GET /bible/playlist/ENG/STD/JHN.xml 200")));
    }

    /**
     * The same title behaviour is expected when the Bible is opened from a row under More instead
     * of from the main tab.
     */
    @Test
    public void bibleOpenedFromARowShowsTheChapterAsItsTitleWhichOpensThePicker() throws Exception
    {
        AppRunner runner = new AppRunner();
        AppRunner.tapMenuRow(runner.launch(null), "More");
        AppRunner.tap(runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Bible")), "Bible");
        // Here the Bible screen is the current activity, not the home, so the web view is looked
        // up on it.
        Activity bible = runner.runUntil(() -> runner.current().findViewById(R.id.bible_webview) != null
                && shadowOf((WebView) runner.current().findViewById(R.id.bible_webview)).getLastLoadedUrl() != null);
        WebView web = bible.findViewById(R.id.bible_webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fcbhbible:newchapter:Genesis:1"));
        TextView title = bible.findViewById(R.id.actionbar_title);
        assertEquals("Genesis 1", title.getText().toString());

        title.performClick();
        // The picker has to be a different activity from the Bible screen and list John before the
        // wait ends.
        runner.runUntil(() -> runner.current() != bible && AppRunner.texts(runner.current()).contains("John"));
    }
}

/*
 * Opens the reader from the Devotions menu row and checks that it pages through three articles,
 * titles the action bar with the current one, lists the articles in a drawer, and dims the rows of
 * articles that were read. The reader counts as ready once a FullscreenFragmentActivity is current
 * whose ViewPager has an adapter. pageUrls reads the URL each pager child WebView last loaded.
 * rowName searches the decor view tree for the drawer's row_name view with a given text.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader from the side menu's Devotions row. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
    @Test
    public void readerPagesThroughTheArticlesListsThemInItsDrawerAndMarksOpenedOnesRead() throws Exception
    {
        AppRunner runner = new AppRunner();
        AppRunner.tapMenuRow(runner.launch(null), "Devotions");
        // The adapter is waited for as well, since the pager can be present before its pages are.
        Activity reader = runner.runUntil(() -> runner.current() instanceof FullscreenFragmentActivity
                && runner.current().findViewById(R.id.viewPager) != null
                && ((ViewPager) runner.current().findViewById(R.id.viewPager)).getAdapter() != null);
        ViewPager pager = reader.findViewById(R.id.viewPager);
        TextView title = reader.findViewById(R.id.actionbar_title);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Welcome to Grace Hill", title.getText().toString());
        // On the first page, the first child holds the welcome article.
        assertTrue(pageUrls(pager).toString(), pageUrls(pager).get(0).endsWith("/reader/welcome.html"));

        // A swipe to the next article titles the screen with it; the article left is read.
        pager.setCurrentItem(1);
        // The move is finished once the pager has scrolled one full width, which is page 1 of the
        // 0-based pages.
        runner.runDrawingUntil(reader, () -> pager.getScrollX() == pager.getWidth());
        assertEquals("Serving together", title.getText().toString());
        assertTrue(((FullscreenFragmentActivity) reader).getSupportActionBar().isShowing());
        // With page 1 current, its neighbours on both sides are loaded, so the third child holds
        // the third article.
        assertTrue(pageUrls(pager).toString(), pageUrls(pager).get(2).endsWith("/reader/advent.html"));

        reader.findViewById(R.id.drawer_menu_button).performClick();
        runner.runDrawingUntil(reader, () -> AppRunner.texts(reader).contains("Advent readings"));
        // A read article's row shows at half alpha, an unread one at full alpha.
        assertEquals(0.5f, rowName(reader.getWindow().getDecorView(), "Welcome to Grace Hill").getAlpha(), 0f);
        assertEquals(1f, rowName(reader.getWindow().getDecorView(), "Serving together").getAlpha(), 0f);

        // A row tap jumps to its article and closes the drawer; the article left is read.
        AppRunner.tap(reader, "Advent readings");
        // The drawer counts as closed once its text for the Advent row is no longer found.
        runner.runDrawingUntil(reader, () -> !AppRunner.texts(reader).contains("Four weeks of readings"));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Advent readings", title.getText().toString());
        assertEquals(0.5f, rowName(reader.getWindow().getDecorView(), "Serving together").getAlpha(), 0f);
    }

    private static List<String> pageUrls(ViewPager pager)
    {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child is cast to WebView, so any other kind of child would fail here.
            urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        }
        return urls;
    }

    /** The drawer row's name view that shows the text. */
    private static View rowName(View view, String text)
    {
        // Depth-first: the view itself is checked before its children, the first match in child
        // order wins, and null means no row has that text.
        if (view.getId() == R.id.row_name && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowName(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

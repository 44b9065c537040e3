/*
 * Checks how NavigationHandler.CreateHandler maps handler names to handler classes, given either a
 * name and url or a JSON object. Also runs TableParser over the feed files under
 * stubs/content/feeds and checks the header, rows and grid options it sets on a TableHandler. No
 * server is involved: the feeds are read from disk with their {{base}} placeholder replaced.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableParser;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start rests on: handler names to classes, and the table parser on the stand-in's feeds. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest
{
    @Test
    public void handlerNamesPickTheirClassesInOrder()
    {
        // The name grid yields a TableHandler rather than a class of its own, so its display style
        // is checked instead of its class.
        assertEquals(DisplayOptions.Style.Grid, ((TableHandler) NavigationHandler.CreateHandler("grid", "http://h/a.xml")).displayOptions.style);
        // assertSame compares exact classes, so a subclass returned for a name would fail the
        // check.
        assertSame(CarouselTableHandler.class, NavigationHandler.CreateHandler("carousel", "http://h/a.xml").getClass());
        assertSame(InboxDetailHandler.class, NavigationHandler.CreateHandler("inboxDetail", "http://h/a").getClass());
        assertSame(InboxHandler.class, NavigationHandler.CreateHandler("inbox", "http://h/a").getClass());
        assertSame(NoteListHandler.class, NavigationHandler.CreateHandler("notes", "http://h/a").getClass());
        assertSame(NoteHandler.class, NavigationHandler.CreateHandler("note", "http://h/a").getClass());
        assertSame(MediaDetailHandler.class, NavigationHandler.CreateHandler("detail", "http://h/a").getClass());
        assertSame(EventDetailHandler.class, NavigationHandler.CreateHandler("eventDetail", "http://h/a").getClass());
        assertSame(InternalBrowserHandler.class, NavigationHandler.CreateHandler("internalBrowser", "http://h/a").getClass());
        // A PDF address wins over the name; an unknown name gives no handler.
        assertSame(PDFHandler.class, NavigationHandler.CreateHandler("browser", "http://h/bulletin.pdf").getClass());
        assertNull(NavigationHandler.CreateHandler("nosuchthing", "http://h/a"));
        // JSON: "list" goes through the table handler, a PDF contentUrl turns a browser into "pdf".
        assertSame(TableHandler.class, NavigationHandler.CreateHandler(new JsonParser().parse("{\"handler\":\"list\",\"url\":\"http://h/a.xml\"}").getAsJsonObject()).getClass());
        NavigationHandler pdf = NavigationHandler.CreateHandler(new JsonParser().parse("{\"handler\":\"browser\",\"url\":\"http://h/p\",\"contentUrl\":\"http://h/b.pdf\"}").getAsJsonObject());
        assertSame(PDFHandler.class, pdf.getClass());
        // The PDF handler's feed is the contentUrl, not the url.
        assertEquals("http://h/b.pdf", pdf.getFeedUri().toString());
    }

    @Test
    public void tableParserReadsRowsHeaderAndGridSettings() throws Exception
    {
        TableHandler home = new TableHandler();
        // Parsing fills the handler's header and tableRows from the home feed.
        new TableParser().parse(feed("home.xml"), home);
        assertEquals("Welcome", home.getHeaderTitle());
        assertEquals(Header.HeaderStyle.BANNER, home.header.getStyle());
        assertEquals("Sunday Service", home.header.getItem(0).title);
        assertEquals(3, home.tableRows.size());
        assertEquals("About Us", home.tableRows.get(0).getName());
        // A row's own handler is parsed as well; the second row's handler is a TableHandler.
        assertTrue(home.tableRows.get(1).getHandler() instanceof TableHandler);

        TableHandler featured = new TableHandler();
        new TableParser().parse(feed("featured.xml"), featured);
        assertEquals(Header.HeaderStyle.FEATURED, featured.header.getStyle());
        assertEquals("New Year Prayer", featured.header.getItem(1).title);
        assertEquals("Fridays 7 pm", featured.tableRows.get(0).getAlternative());

        TableHandler sermons = new TableHandler(DisplayOptions.Style.Grid);
        // Changing below to overlay in the feed text changes the item text position that the
        // parser reads into displayOptions.itemOptions.
        new TableParser().parse(feed("sermons.xml").replace("below", "overlay"), sermons);
        assertEquals(ItemDisplayOptions.TextPosition.Overlay, sermons.displayOptions.itemOptions.textPosition);
    }

    private static String feed(String name) throws Exception
    {
        // Reads the file as UTF-8 and puts a local address in place of {{base}}, so the feed's
        // URLs are well formed without a running server.
        return new String(Files.readAllBytes(Paths.get("stubs/content/feeds", name)), "UTF-8").replace("{{base}}", "http://127.0.0.1:9");
    }
}

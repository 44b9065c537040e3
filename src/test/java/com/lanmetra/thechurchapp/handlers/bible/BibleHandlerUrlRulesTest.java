package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BibleHandler's rules for the page's fcbhbible: addresses and the content host setting. */
@RunWith(RobolectricTestRunner.class)
public class BibleHandlerUrlRulesTest
{
    @Test
    public void pageAddressesSetTheChapterBookAndPlaylistParts()
    {
        BibleHandler bible = new BibleHandler();
        assertEquals("Bible", bible.getDisplayName());

        // A new chapter: the book's title is URL-decoded, and the title is "Book Chapter".
        bible.UpdateFromChapter("fcbhbible:newchapter:Song%20of%20Solomon:3");
        assertEquals("Song of Solomon", bible.bookDisplayName);
        assertEquals("3", bible.chapter);
        assertEquals("Song of Solomon 3", bible.getDisplayName());
        // A blank chapter keeps the one before.
        bible.UpdateFromChapter("fcbhbible:newchapter:Psalms: ");
        assertEquals("Psalms 3", bible.getDisplayName());

        // A playlist: language, version, book, chapter, and what follows PARAMETERS and one character.
        bible.UpdateFromPlaylist("fcbhbible:playlist:SPA:RVR:JHN:4:PARAMETERS?org=7&x=1");
        assertEquals("SPA", bible.language);
        assertEquals("RVR", bible.version);
        assertEquals("JHN", bible.book);
        assertEquals("4", bible.chapter);
        assertEquals("org=7&x=1", bible.parameters);

        // The content host comes from bible.base_url, else it is the one written.
        String format = "http://bible.content.example/bible/auto/%s";
        System.setProperty("bible.base_url", "http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/bible/auto/%s", BibleHandler.withContentHost(format));
        System.clearProperty("bible.base_url");
        assertEquals(format, BibleHandler.withContentHost(format));
    }
}

package com.lanmetra.thechurchapp.handlers.bible;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BibleHandler's rules for the page's fcbhbible: addresses. */
@RunWith(RobolectricTestRunner.class)
public class BibleHandlerUrlRulesTest
{
    @Test
    public void pageAddressesSetTheChapterBookAndPlaylistParts()
    {
        BibleHandler bible = new BibleHandler();

        // A new chapter: the book's title is URL-decoded.
        bible.UpdateFromChapter("fcbhbible:newchapter:Song%20of%20Solomon:3");
        assertEquals("Song of Solomon", bible.bookDisplayName);
        assertEquals("3", bible.chapter);
        // A blank chapter keeps the one before.
        bible.UpdateFromChapter("fcbhbible:newchapter:Psalms: ");
        assertEquals("Psalms", bible.bookDisplayName);
        assertEquals("3", bible.chapter);

        // A playlist: language, version, book, chapter, and what follows PARAMETERS and one character.
        bible.UpdateFromPlaylist("fcbhbible:playlist:SPA:RVR:JHN:4:PARAMETERS?org=7&x=1");
        assertEquals("SPA", bible.language);
        assertEquals("RVR", bible.version);
        assertEquals("JHN", bible.book);
        assertEquals("4", bible.chapter);
        assertEquals("org=7&x=1", bible.parameters);
        // A playlist without parameters still sets its chapter.
        bible.UpdateFromPlaylist("fcbhbible:playlist:ENG:STD:JHN:2");
        assertEquals("2", bible.chapter);
    }
}

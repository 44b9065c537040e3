/*
 * Feeds small XML documents built inline to the media-detail, event-detail and field-item parsers,
 * then checks what the handlers hold afterward. The media and event helpers wrap a fragment in a
 * data/content envelope that declares the namespace prefixes, so each test writes only the content
 * elements. Each helper call builds a new handler and returns it for assertions. The tests cover
 * image variants, button groups with their Android overrides, and how missing, blank or malformed
 * input is dropped or rejected.
 */
package com.lanmetra.thechurchapp.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailParser;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailParser;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.util.ImageSet2.ImageKind;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules of the detail, event and field parsers: namespaced images, buttons, missing fields. */
@RunWith(RobolectricTestRunner.class)
public class DetailParsersTest
{
    /**
     * The media envelope binds d to this base plus "double/" and p to this base plus "ipad/".
     * Changing either base changes which elements the parser sees as variants rather than as
     * unknown names.
     */
    private static final String MEDIA_NS = "http://dashboard.thechurchapp.org/platform/feeds/schemas/";
    /**
     * The event envelope uses a different base from the media one and binds only the d prefix,
     * under "double/".
     */
    private static final String EVENT_NS = "http://dashboard.feeds.example/platform/feeds/schemas/";

    /**
     * For example, media("<title>x</title>") parses "<data xmlns:d='…double/'
     * xmlns:p='…ipad/'><content><title>x</title></content></data>" into a new handler.
     */
    private static MediaDetailHandler media(String content)
    {
        MediaDetailHandler handler = new MediaDetailHandler();
        new MediaDetailParser().parse("<data xmlns:d='" + MEDIA_NS + "double/' xmlns:p='" + MEDIA_NS + "ipad/'><content>"
                + content + "</content></data>", handler);
        return handler;
    }

    /**
     * Only d is declared here, so an event fragment using p: would not be namespace-bound.
     */
    private static EventDetailHandler event(String content)
    {
        EventDetailHandler handler = new EventDetailHandler();
        new EventDetailParser().parse("<data xmlns:d='" + EVENT_NS + "double/'><content>" + content + "</content></data>", handler);
        return handler;
    }

    /**
     * The mapping keeps the list's order, so comparing the result with List.of checks the order as
     * well as the names.
     */
    private static List<String> names(List<? extends NavigationItem> items)
    {
        return items.stream().map(NavigationItem::getName).collect(java.util.stream.Collectors.toList());
    }

    /**
     * The xhdpi qualifier runs the test at extra-high density, which is the case where the test
     * expects the d: (double) image to replace the plain one.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void namespacedImagesAreTheirOwnVariants()
    {
        // a dense phone takes the double variant; a tablet-only variant alone still shows
        MediaDetailHandler detail = media("<posterimage>http://h/p1.png</posterimage><d:posterimage>http://h/p2.png</d:posterimage>"
                + "<albumart>http://h/a1.png</albumart>");
        // The boolean picks the kind of image: false gives the poster and true gives the album
        // art, so the poster's d: variant does not affect the album art.
        assertEquals("http://h/p2.png", detail.getImageUrl(false, 600).toString());
        assertEquals("http://h/a1.png", detail.getImageUrl(true, 600).toString());
        assertEquals("http://h/i.png", media("<p:posterimage>http://h/i.png</p:posterimage>").getImageUrl(false, 600).toString());

        // The event handler resolves its image through imageResourceSet, but it follows the same
        // rule: under xhdpi, e2 is expected over e1.
        EventDetailHandler carols = event("<image>http://h/e1.png</image><d:image>http://h/e2.png</d:image>");
        assertEquals("http://h/e2.png", carols.imageResourceSet.getUrl(ImageKind.IMAGE).toString());
    }

    @Test
    public void buttonsTakeTheAndroidValuesAndTheirOwnGroups()
    {
        // The child elements come in different orders: handlerandroid comes before handler, and
        // linkandroid comes before link. The Android value therefore has to win whatever its
        // position, not because it is read last.
        MediaDetailHandler detail = media("<prebuttons>"
                + "<button><handlerandroid>pdf</handlerandroid><handler>internalBrowser</handler><link>http://h/a</link><name>A</name></button>"
                + "<button><name>B</name><handler>internalBrowser</handler><linkandroid>http://h/android</linkandroid><link>http://h/other</link></button>"
                + "<button><name>C</name><handler>internalBrowser</handler></button>"
                + "</prebuttons><postbuttons><button><name>D</name><handler>externalBrowser</handler><link>http://h/d</link></button></postbuttons>");
        // getButtons(0) is the prebuttons group and getButtons(1) is the postbuttons group.
        List<NavigationItem> pre = detail.getButtons(0);
        assertEquals(List.of("A", "B", "C"), names(pre));
        assertTrue(pre.get(0).getNavigationHandler() instanceof PDFHandler);
        assertEquals("http://h/android", pre.get(1).getNavigationHandler().getFeedSource());
        // nothing carries over from the button before
        assertEquals("", pre.get(2).getNavigationHandler().getFeedSource());
        assertTrue(detail.getButtons(1).get(0).getNavigationHandler() instanceof ExternalBrowserHandler);
        assertEquals(List.of("D"), names(detail.getButtons(1)));

        // event: e-mail and phone first, then the signup link and the fields
        EventDetailHandler carols = event("<fields><field><name>Parking</name><value>Lot B</value></field></fields>"
                + "<signup>http://h/signup</signup><emailaddress>a@h.example</emailaddress><tel>555-0100</tel>");
        // For events, group 0 holds the contact buttons (e-mail, then phone) and group 1 holds the
        // signup link, named "Link", followed by one button per field, even though the fields come
        // first in the XML.
        assertEquals(List.of("Email", "Phone"), names(carols.getButtons(0)));
        assertEquals("a@h.example", ((EmailHandler) carols.getButtons(0).get(0).getNavigationHandler()).address);
        assertEquals(List.of("Link", "Parking"), names(carols.getButtons(1)));
        assertTrue(carols.getButtons(1).get(0).getNavigationHandler() instanceof ExternalBrowserHandler);

        // A field with no name ("no name" has only a value) is dropped from the result. A field
        // with no handler still appears, with its value as the subtitle.
        List<FieldItem> fields = FieldItemsParser.parse("<data><content><fields>"
                + "<field><name>Map</name><handlerandroid>externalBrowser</handlerandroid><handler>internalBrowser</handler>"
                + "<link>http://h/map</link><linkandroid>http://h/android-map</linkandroid></field>"
                + "<field><value>no name</value><handler>email</handler></field>"
                + "<field><name>Note</name><value>Bring a torch</value></field>"
                + "</fields></content></data>");
        assertEquals(List.of("Map", "Note"), names(fields));
        assertTrue(fields.get(0).getNavigationHandler() instanceof ExternalBrowserHandler);
        assertEquals("http://h/android-map", fields.get(0).getNavigationHandler().getFeedSource());
        assertEquals("Bring a torch", fields.get(1).subtitle);
        assertNull(fields.get(1).getNavigationHandler());
    }

    @Test
    public void missingFieldsLeaveNoMediaButtonsOrSharing()
    {
        // The downloadable audio element has no URL, so no media object is built and hasAudio
        // stays false.
        MediaDetailHandler plain = media("<title>Only text</title><audiomedia><audiogroup><audio><downloadable>true</downloadable></audio></audiogroup></audiomedia>");
        assertNull(plain.media);
        assertNull(plain.sharing);
        assertFalse(plain.hasAudio());
        assertFalse(plain.hasButtons(0));

        // the flat audio element is the track too, and the sapid reaches it from after the media
        MediaDetailHandler flat = media("<audio>http://h/a.mp3</audio><sapid>s1</sapid>");
        // The flat form <audio>url</audio> is read as the audio item's URL.
        assertEquals("http://h/a.mp3", flat.media.getAudioMediaItem().url.toString());
        assertEquals("s1", flat.media.getAudioMediaItem().sapId);

        // no start date: no event; an empty e-mail or a signup that is no URL: no button
        EventDetailHandler carols = event("<title>Carols</title><emailaddress> </emailaddress><signup>not a url</signup>");
        assertNull(carols.events);
        assertFalse(carols.hasButtons(0));
        assertFalse(carols.hasButtons(1));
        assertNull(carols.getExtraSubtitle(0));
        // an event date from an earlier parse does not leak into the next; date stands in for startdate
        event("<eventdates><startdate>2030-12-20</startdate></eventdates>");
        assertEquals("Sunday, December 1, 2030", event("<date>2030-12-01</date>").getExtraSubtitle(0));
        // an end on the start day without a time adds no time of day
        assertEquals("Friday, December 20, 2030 7:00 PM", event("<eventdates><startdate>2030-12-20</startdate><starttime>7:00 PM</starttime>"
                + "<enddate>2030-12-20</enddate></eventdates>").getExtraSubtitle(0));

        // fail throws an AssertionError, which is an Error and not a RuntimeException, so the
        // catch below cannot swallow it.
        for (Runnable noContent : new Runnable[] {
                () -> new MediaDetailParser().parse("<data><header/></data>", new MediaDetailHandler()),
                () -> new EventDetailParser().parse("<data/>", new EventDetailHandler())}) {
            try {
                noContent.run();
                fail("a feed without content must not parse");
            } catch (RuntimeException expected) {
                // The parsers are expected to wrap the underlying failure, so the cause must be
                // present.
                assertTrue(expected.getCause() != null);
            }
        }
        // Input cut off mid-document gives an empty list here instead of an exception.
        assertTrue(FieldItemsParser.parse("<data><content><fields><field><name>Half").isEmpty());
    }
}

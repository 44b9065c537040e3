/*
 * Picks one of two android.sax element trees by the local name of the document's first element:
 * "feed" gets the Atom tree, anything else the RSS tree. The listeners of either tree create a
 * fresh RssItem in the shared current field when an item or entry starts, fill it from its child
 * elements, and append it to the handler's messages when it ends. Parsing goes through a SAX
 * filter that turns Atom xhtml text constructs into plain text. Text is trimmed and blank text
 * becomes null, and dates are tried against a list of patterns in order.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an RSS 2.0 feed (rss/channel/item) or an Atom feed (feed/entry) into an RssHandler: the
 * channel's title and the items in feed order.
 */
public class RssParser implements ContentParser {

    private static final String TAG = "RssParser";

    /**
     * The Atom tree and the xhtml check in xhtmlAsText only match elements in this namespace; the
     * RSS tree matches element names that have no namespace.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String CONTENT_MODULE = "http://purl.org/rss/1.0/modules/content/";

    /**
     * Tried in order, and the first pattern that parses wins; because DateFormat.parse(String) may
     * stop before the end of the text, the date-only pattern comes last, or it would take
     * "2003-12-13T18:30:02Z" as midnight of that day instead of letting the fourth pattern read
     * the time.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd"
    };

    /**
     * Group 2 is the local name. "<?xml" and "<!--" cannot match because a name must start with a
     * letter or underscore; "<atom:feed xmlns:atom=...>" gives "feed" with the prefix in group 1.
     */
    private static final Pattern ROOT_NAME = Pattern.compile("<([A-Za-z_][\\w.\\-]*:)?([A-Za-z_][\\w.\\-]*)[\\s>/]");

    /**
     * Set only by the start listeners of item and entry, so the child listeners that write to it
     * always have an item to fill.
     */
    private RssItem current;

    @Override
    public void parse(String data, ActionHandler handler_) {
        // The handler passed in must be an RssHandler; any other type fails here with a
        // ClassCastException.
        final RssHandler handler = (RssHandler) handler_;
        // A document with no element found (rootName null) also goes to the RSS tree.
        RootElement root = "feed".equals(rootName(data)) ? atomRoot(handler) : rssRoot(handler);

        try {
            Xml.parse(data, xhtmlAsText(root.getContentHandler()));
            Logger.debug(TAG, "Parsed " + handler.messages.size() + " items");
        } catch (Exception e) {
            // Any failure, including a root element that matches neither tree, is rethrown
            // unchecked; the items appended before the failure stay in handler.messages.
            throw new RuntimeException(e);
        }
    }

    private RootElement rssRoot(final RssHandler handler) {
        RootElement root = new RootElement("rss");
        Element channel = root.getChild("channel");
        channel.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.title = text(body);
            }
        });

        Element item = channel.getChild("item");
        item.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                current = new RssItem();
            }
        });
        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An item is appended even when none of its children were present; its getters
                // then fall back to null or an empty string.
                handler.messages.add(current);
            }
        });
        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.title = text(body);
            }
        });
        item.getChild("link").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.link = text(body);
            }
        });
        // The guid becomes the id that RssItem.getId prefers over the link.
        item.getChild("guid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.id = text(body);
            }
        });
        item.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.description = text(body);
            }
        });
        item.getChild(CONTENT_MODULE, "encoded").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.content = text(body);
            }
        });
        item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A date that fits no pattern leaves the date null rather than failing the parse.
                current.date = parseDate(body);
            }
        });
        return root;
    }

    private RootElement atomRoot(final RssHandler handler) {
        RootElement root = new RootElement(ATOM, "feed");
        root.getChild(ATOM, "title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                handler.title = text(body);
            }
        });

        Element entry = root.getChild(ATOM, "entry");
        entry.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                current = new RssItem();
            }
        });
        entry.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                handler.messages.add(current);
            }
        });
        entry.getChild(ATOM, "title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.title = text(body);
            }
        });
        entry.getChild(ATOM, "id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.id = text(body);
            }
        });
        // the page of the entry is its alternate link (a link without rel is one)
        entry.getChild(ATOM, "link").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                String rel = attributes.getValue("rel");
                // The href is an attribute, so a start listener reads it; a rel such as "self" or
                // "enclosure" is skipped, and the null check keeps the first alternate link when
                // an entry has several.
                if ((rel == null || "alternate".equals(rel)) && current.link == null) {
                    current.link = attributes.getValue("href");
                }
            }
        });
        entry.getChild(ATOM, "summary").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.description = text(body);
            }
        });
        entry.getChild(ATOM, "content").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.content = text(body);
            }
        });
        // published wins over updated, whichever comes first
        entry.getChild(ATOM, "updated").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Runs only when no date is set yet, so a published date read earlier is kept.
                if (current.date == null) {
                    current.date = parseDate(body);
                }
            }
        });
        entry.getChild(ATOM, "published").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // An unparseable published value does not erase a date already taken from updated.
                Date date = parseDate(body);
                if (date != null) {
                    current.date = date;
                }
            }
        });
        return root;
    }

    /**
     * The local name of the document's first element (declarations and comments do not match).
     */
    private static String rootName(String data) {
        Matcher m = ROOT_NAME.matcher(data);
        return m.find() ? m.group(2) : null;
    }

    /**
     * Passes an Atom text construct of xhtml type on as its text alone, as android.sax takes no
     * elements inside a text element.
     */
    private static ContentHandler xhtmlAsText(ContentHandler handler) {
        XMLFilterImpl filter = new XMLFilterImpl() {
            private int depth; // elements open within an xhtml text construct, itself included

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts)
                    throws SAXException {
                // Inside a construct, nested starts are swallowed and only counted. For <content
                // type="xhtml"><div><p>Hi</p></div></content>: content sets depth 1 and is passed
                // on, div and p raise it to 2 and 3 unseen, and the text "Hi" passes through
                // because character events are not filtered.
                if (depth > 0) {
                    depth++;
                    return;
                }
                // Applies to any Atom-namespace element with type="xhtml", so summary and title
                // are flattened too, not only content.
                if (ATOM.equals(uri) && "xhtml".equals(atts.getValue("type"))) {
                    depth = 1;
                }
                super.startElement(uri, localName, qName, atts);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // In the trace above, </p> and </div> bring depth from 3 down to 1 unseen, and
                // </content> at depth 1 resets it and reaches the listener with the text "Hi".
                if (depth > 1) {
                    depth--;
                    return;
                }
                depth = 0;
                super.endElement(uri, localName, qName);
            }
        };
        filter.setContentHandler(handler);
        return filter;
    }

    private static String text(String body) {
        if (body == null) {
            return null;
        }
        String trimmed = body.trim();
        // Blank text such as "  \n " becomes null, so a field stays unset and RssItem's fallbacks,
        // such as description for content, take over.
        return trimmed.length() > 0 ? trimmed : null;
    }

    private static Date parseDate(String body) {
        String text = text(body);
        if (text == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                // Locale.US lets English day and month names such as "Tue" and "Jun" parse
                // whatever the device's language is.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        Logger.debug(TAG, "Unknown date: " + text);
        return null;
    }
}

package com.lanmetra.thechurchapp.handlers.rss;

import android.text.Html;

import java.util.Date;

/**
 * One article of an RSS or Atom feed.
 */
public class RssItem {

    String id;
    String title;
    String link;
    String description;
    String content;
    Date date;

    /**
     * The feed's id of the item (guid or Atom id), else its link, else its title; the read mark
     * is kept under it.
     */
    public String getId() {
        if (id != null) {
            return id;
        }
        if (link != null) {
            return link;
        }
        return title != null ? title : "";
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    /**
     * The full article as HTML: the feed's content, else its description.
     */
    public String getContent() {
        return content != null ? content : description;
    }

    /**
     * The description (or content) as plain text.
     */
    public String getSummary() {
        String html = description != null ? description : content;
        return html != null ? Html.fromHtml(html).toString().trim() : "";
    }

    public Date getDate() {
        return date;
    }
}

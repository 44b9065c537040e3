/*
 * Holds the content of a share action (plain body, URL and HTML body) and turns it into an
 * ACTION_SEND intent, or into a small XML string and back. Getters map null fields to "", so an
 * XML round trip turns unset fields into empty strings. copyFromShare fills the fields from a
 * ShareHandler according to its share style.
 */
package com.lanmetra.util;

import android.content.Intent;
import android.os.Build;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class SharingData
{
    private String defaultBody = null;
    private String defaultUrl = null;
    private String htmlBody = null;

    public SharingData(String defaultBody, String defaultUrl, String htmlBody)
    {
        this.defaultBody = defaultBody;
        this.defaultUrl = defaultUrl;
        this.htmlBody = htmlBody;
    }

    public SharingData()
    {

    }

    public void setBody(String body)
    {
        this.defaultBody = body;
    }
    
    /**
     * Null reads as "", which toXml relies on when encoding.
     */
    public String getBody()
    {
        return defaultBody != null ? defaultBody : "";	
    }

    public void setDefaultUrl(String url)
    {
        this.defaultUrl = url;
    }
    
    public String getDefaultUrl()
    {
    	return defaultUrl != null ? defaultUrl : "";
    }


    public void setHtmlBody(String value)
    {
        this.htmlBody = value;
    }
    
    public String getHtmlBody()
    {
    	return htmlBody != null ? htmlBody : "";
    }


    public boolean hasContent()
    {
        // The HTML body is ignored here, so HTML-only data reports no content even though
        // createShareIntent can still send it.
        return StringUtils2.notEmpty(defaultBody) || StringUtils2.notEmpty(defaultUrl);
    }

    public Intent createShareIntent()
    {
        Intent intent = new Intent(Intent.ACTION_SEND);

        String text = null;
        final boolean sb = StringUtils2.notEmpty(defaultBody);
        final boolean su = StringUtils2.notEmpty(defaultUrl);

        if (sb && su)
            text = String.format("%s %s", defaultBody, defaultUrl);
        else if (sb)
            text = defaultBody;
        else if (su)
            text = defaultUrl;

        intent.setType("text/plain");
        if (text != null)
            intent.putExtra(Intent.EXTRA_TEXT, text);

        // EXTRA_HTML_TEXT exists from API 16 on, so older versions send plain text only.
        if (Build.VERSION.SDK_INT >= 16)
        {
            if (StringUtils2.notEmpty(htmlBody))
            {
                intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlBody);
                // Android refuses HTML text without its plain-text fallback
                if (text == null)
                    intent.putExtra(Intent.EXTRA_TEXT, android.text.Html.fromHtml(htmlBody).toString());
            }
        }
        
        return intent;
    }

    public static String toXml(SharingData sd)
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<").append("sharingData").append(">");
        // Values are URL-form-encoded instead of XML-escaped, so "<", "&" and quotes become %3C,
        // %26 and %22 and cannot break the markup; fromXml decodes them again. The encode call
        // without a charset uses the platform default encoding.
        xml.append("<defaultBody>").append(URLEncoder.encode(sd.getBody())).append("</defaultBody>");
        xml.append("<defaultUrl>").append(URLEncoder.encode(sd.getDefaultUrl())).append("</defaultUrl>");
        xml.append("<htmlBody>").append(URLEncoder.encode(sd.getHtmlBody())).append("</htmlBody>");
        xml.append("</").append("sharingData").append(">");
        return xml.toString();
    }

    public static SharingData fromXml(String xml)
    {
    	SharingData sharingData = new SharingData();
        
    	
        RootElement root = new RootElement("sharingData");
        final SharingData target = sharingData;
        // Each listener decodes its element text into the target; unknown elements are ignored,
        // and a missing element leaves its field null.
        root.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener() { public void end(String body) { target.setBody(URLDecoder.decode(body)); }});
        root.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener() { public void end(String defaultUrl) { target.setDefaultUrl(URLDecoder.decode(defaultUrl)); }});
        root.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener() { public void end(String htmlBody) { target.setHtmlBody(URLDecoder.decode(htmlBody)); }});

        try {
            Xml.parse(xml, root.getContentHandler());
         } catch (Exception ex) {
             Log.d("SharingData","Deserialize Error: " + ex);
             // A parse error returns null in place of the partly filled object.
             sharingData = null;
         }

         return sharingData;

    }

    public void copyFromShare(ShareHandler share) {
    	
    	// A default share sets the URL from the feed source and the body from the share body. An
    	// HTML share sets only htmlBody and leaves the other fields as they were; other styles
    	// change nothing.
    	if(share.getStyle() == ShareHandler.ShareType.DEFAULT_SHARE) {
    		this.defaultUrl = share.getFeedSource();
    		this.defaultBody = share.body;
    	} else if(share.getStyle() == ShareHandler.ShareType.HTML_SHARE) {
    		this.htmlBody = share.body;
    	}
    }

}

package com.lanmetra.util.sax;

import android.sax.Element;
import android.sax.EndTextElementListener;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils2;

/**
 * Binds child elements of a feed element to an object, so a parser does not have to list them.
 */
public class ElementBinder {

    private static final String TAG = "ElementBinder";

    /**
     * Fills the sharing data from the parent's children defaultBody, defaultUrl and htmlBody (the
     * names SharingData itself writes). Empty texts leave the field as it was.
     */
    public static void bind(Element parent, final SharingData target) {
        if (parent == null || target == null) {
            return;
        }
        parent.getChild("defaultBody").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String value = StringUtils2.parseNullableString(TAG, body);
                if (value != null) {
                    target.setBody(value);
                }
            }
        });
        parent.getChild("defaultUrl").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String value = StringUtils2.parseNullableString(TAG, body);
                if (value != null) {
                    target.setDefaultUrl(value);
                }
            }
        });
        parent.getChild("htmlBody").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                String value = StringUtils2.parseNullableString(TAG, body);
                if (value != null) {
                    target.setHtmlBody(value);
                }
            }
        });
    }
}

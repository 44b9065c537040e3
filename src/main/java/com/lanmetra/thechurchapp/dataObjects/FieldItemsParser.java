package com.lanmetra.thechurchapp.dataObjects;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.Logger;
import com.lanmetra.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of a feed item:
 * data/content/fields/field with name, value and an optional handler (handlerandroid wins) and
 * link (linkandroid wins). A field without a name is skipped. Never throws: a document that does
 * not parse gives the fields read so far.
 */
public class FieldItemsParser {

    private static final String TAG = "FieldItemsParser";

    public static List<FieldItem> parse(String xml) {
        final List<FieldItem> fields = new ArrayList<FieldItem>();
        final String[] values = new String[6];

        RootElement root = new RootElement("data");
        Element field = root.getChild("content").getChild("fields").getChild("field");
        String[] names = {"name", "value", "handler", "handlerandroid", "link", "linkandroid"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            field.getChild(names[i]).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    values[index] = StringUtils2.parseNullableString(TAG, body);
                }
            });
        }
        field.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                if (values[0] != null) {
                    String handlerName = values[3] != null ? values[3] : values[2];
                    String link = values[5] != null ? values[5] : values[4];
                    fields.add(new FieldItem(values[0], values[1], NavigationHandler.CreateHandler(handlerName, link)));
                }
                java.util.Arrays.fill(values, null);
            }
        });

        try {
            Xml.parse(xml, root.getContentHandler());
        } catch (Exception e) {
            Logger.log(TAG, "Fields not read: " + e);
        }
        return fields;
    }
}

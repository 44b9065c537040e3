/*
 * Turns an app detail XML document into an AppDetailInfo plus screen settings on an
 * AppDetailHandler, using android.sax listeners registered before a single Xml.parse call. The
 * title and theme listeners write straight to the handler, while app-level text goes into a fresh
 * AppDetailInfo that is attached only after parsing finishes. Each fields child kind gets a start
 * and end listener pair from bindField, which carries the half-built field between them through
 * currentField. createField picks the Field subclass by element name.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.DirectionsField;
import com.lanmetra.thechurchapp.dataObjects.EmailField;
import com.lanmetra.thechurchapp.dataObjects.Field;
import com.lanmetra.thechurchapp.dataObjects.HandlerField;
import com.lanmetra.thechurchapp.dataObjects.TelephoneField;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.StringUtils2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser for the app detail feed, which fills an AppDetailHandler:
 * <pre>
 * &lt;appdetail&gt;
 *   &lt;title&gt;screen title&lt;/title&gt;
 *   &lt;theme&gt;theme name&lt;/theme&gt;
 *   &lt;app&gt;
 *     &lt;appkey&gt;key launched by Start&lt;/appkey&gt;
 *     &lt;title&gt;..&lt;/title&gt;
 *     &lt;artwork prerendered="true|false"&gt;image url&lt;/artwork&gt;
 *     &lt;alt&gt;line&lt;/alt&gt; (up to two)
 *     &lt;description&gt;..&lt;/description&gt;
 *     &lt;fields&gt;
 *       &lt;field name=".."&gt;value&lt;/field&gt;
 *       &lt;telephone name=".."&gt;number&lt;/telephone&gt;
 *       &lt;email name=".." subject=".." body=".."&gt;address&lt;/email&gt;
 *       &lt;directions&gt;street address or geo: uri&lt;/directions&gt;
 *       &lt;link name=".." handler=".." url=".."&gt;value&lt;/link&gt;
 *     &lt;/fields&gt;
 *   &lt;/app&gt;
 * &lt;/appdetail&gt;
 * </pre>
 * Fields are kept in document order. An instance handles one parse at a time.
 */
public class AppDetailParser implements ContentParser {
	private static final String TAG = "AppDetailParser";

	/**
	 * Set by a fields child's start listener and cleared by its end listener once the field is
	 * stored.
	 */
	private Field currentField = null;

	@Override
	public void parse(String xml, ActionHandler handler) throws SAXException {
		// The handler must be an AppDetailHandler, or this cast throws ClassCastException.
		final AppDetailHandler detailHandler = (AppDetailHandler) handler;
		final AppDetailInfo app = new AppDetailInfo();

		RootElement root = new RootElement("appdetail");
		// requireChild makes Xml.parse throw a SAXException when app, or its appkey, is missing.
		Element appElement = root.requireChild("app");
		Element fields = appElement.getChild("fields");

		root.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				detailHandler.title = StringUtils2.sanitize(TAG, body);
			}
		});
		root.getChild("theme").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				detailHandler.theme = StringUtils2.sanitize(TAG, body);
			}
		});
		appElement.requireChild("appkey").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				app.appKey = StringUtils2.sanitize(TAG, body);
			}
		});
		appElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				app.title = StringUtils2.sanitize(TAG, body);
			}
		});
		Element artwork = appElement.getChild("artwork");
		artwork.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Any value other than true, ignoring case, leaves the icon not pre-rendered, and
				// so does a missing attribute.
				detailHandler.iconPreRendered = "true".equalsIgnoreCase(attributes.getValue("prerendered"));
			}
		});
		artwork.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				app.artwork = StringUtils2.sanitize(TAG, body);
			}
		});
		appElement.getChild("alt").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				app.altLines.add(StringUtils2.sanitize(TAG, body));
			}
		});
		appElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				app.description = StringUtils2.sanitize(TAG, body);
			}
		});

		// The kind string, not the element, decides the Field subclass in createField, so a new
		// kind needs both a binding here and a branch there.
		bindField(fields.getChild("field"), "field", app);
		bindField(fields.getChild("telephone"), "telephone", app);
		bindField(fields.getChild("email"), "email", app);
		bindField(fields.getChild("directions"), "directions", app);
		bindField(fields.getChild("link"), "link", app);

		Xml.parse(xml, root.getContentHandler());

		// This is set only after a successful parse; if Xml.parse throws, the handler keeps its
		// previous app, though title or theme may already have changed.
		detailHandler.app = app;
	}

	/**
	 * The field is built when its element starts, from the element name and attributes, and gets
	 * its text when it ends.
	 */
	private void bindField(final Element element, final String kind, final AppDetailInfo app) {
		element.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				currentField = createField(kind, attributes);
				// The name attribute may be absent, leaving name null, and the row then shows its
				// value alone.
				currentField.name = attributes.getValue("name");
			}
		});
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				String text = StringUtils2.sanitize(TAG, body);
				// Every kind stores the text as its value, and the subclasses also copy it into
				// their own member. For example, a telephone element named Office with text 555
				// yields name Office, with both value and number set to 555.
				currentField.value = text;
				if (currentField instanceof TelephoneField) {
					((TelephoneField) currentField).number = text;
				} else if (currentField instanceof EmailField) {
					((EmailField) currentField).address = text;
				} else if (currentField instanceof DirectionsField) {
					((DirectionsField) currentField).location = text;
				} else if (currentField instanceof HandlerField) {
					// A link whose handler could not be created has no navigation item, so only
					// its value is set.
					NavigationItem item = ((HandlerField) currentField).getNavigationItem();
					if (item != null) {
						item.title = text;
					}
				}
				app.otherFields.add(currentField);
				currentField = null;
			}
		});
	}

	private Field createField(String kind, Attributes attributes) {
		Field field;
		if ("telephone".equals(kind)) {
			field = new TelephoneField();
		} else if ("email".equals(kind)) {
			EmailField email = new EmailField();
			email.subject = attributes.getValue("subject");
			email.body = attributes.getValue("body");
			field = email;
		} else if ("directions".equals(kind)) {
			field = new DirectionsField();
		} else if ("link".equals(kind)) {
			HandlerField link = new HandlerField();
			String handlerName = attributes.getValue("handler");
			// A link without a handler attribute gets no handler. Otherwise the name and the
			// parsed url attribute go to CreateHandler, and a null result also leaves the link
			// without an item.
			NavigationHandler handler = handlerName == null ? null : NavigationHandler.CreateHandler(handlerName,
					StringUtils2.parseUri(TAG, attributes.getValue("url")));
			if (handler != null) {
				link.setNavigationItem(new NavigationItem(handler));
			}
			field = link;
		} else {
			// The plain field kind falls through to a base Field holding only name and value.
			field = new Field();
		}
		return field;
	}
}

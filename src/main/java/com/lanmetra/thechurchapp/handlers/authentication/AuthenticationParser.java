/*
 * Fills an AuthenticationHandler from the authenticator's XML. parse registers one end-text
 * listener per element on an android.sax tree, then runs Xml.parse once. Each listener passes the
 * element's text through StringUtils2.sanitize under the "Authentication" tag and hands the result
 * to the matching setter, so the handler is filled as elements close. Only serviceurl is required.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.StringUtils2;

import org.xml.sax.SAXException;

/**
 * SAX parser for the authenticator's feed, which fills an AuthenticationHandler:
 * <pre>
 * &lt;authentication&gt;
 *   &lt;serviceurl&gt;login check, asked with ?username=..&amp;hashedPassword=..&lt;/serviceurl&gt;
 *   &lt;handler&gt;handler name opened on success&lt;/handler&gt;
 *   &lt;url&gt;its feed&lt;/url&gt;
 *   &lt;banner&gt;&lt;image&gt;..&lt;/image&gt;&lt;handler&gt;..&lt;/handler&gt;&lt;url&gt;..&lt;/url&gt;&lt;/banner&gt;
 * &lt;/authentication&gt;
 * </pre>
 */
public class AuthenticationParser implements ContentParser {
	
	@Override
	public void parse(String xml, ActionHandler handler) throws SAXException {
		// The handler must be an AuthenticationHandler, or this cast throws ClassCastException.
		final AuthenticationHandler authHandler = (AuthenticationHandler) handler;
		
		RootElement root = new RootElement("authentication");
		// android.sax matches elements by path, so banner's handler and url children are kept
		// apart from the root-level elements of the same names.
		Element banner = root.getChild("banner");
		
		// requireChild makes a feed without serviceurl fail the parse with an exception.
		root.requireChild("serviceurl").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authHandler.setAuthServiceURL(StringUtils2.sanitize("Authentication", body));
			}
		});
		root.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authHandler.setAuthHandlerName(StringUtils2.sanitize("Authentication", body));
			}
		});
		root.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authHandler.setHandlerURL(StringUtils2.sanitize("Authentication", body));
			}
		});
		banner.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authHandler.setBannerImageURL(StringUtils2.sanitize("Authentication", body));
			}
		});
		// Inside banner, the handler element sets the banner's handler type, not a handler name as
		// the root-level one does.
		banner.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authHandler.setBannerHandlerType(StringUtils2.sanitize("Authentication", body));
			}
		});
		banner.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				authHandler.setBannerHandlerURL(StringUtils2.sanitize("Authentication", body));
			}
		});
		
		// The listeners fire only during this call; if it throws partway, setters that already ran
		// keep their values.
		Xml.parse(xml, root.getContentHandler());
	}
}

package com.lanmetra.thechurchapp.handlers.authentication;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.util.StringUtils2;

/**
 * Reads the authenticator's answer to a login request:
 * <pre>
 * &lt;result&gt;
 *   &lt;type&gt;accepted | rejected | rejected_with_action&lt;/type&gt;
 *   &lt;message&gt;shown with a rejection&lt;/message&gt;
 *   &lt;actionurl&gt;page that fixes it, for rejected_with_action&lt;/actionurl&gt;
 * &lt;/result&gt;
 * </pre>
 * An answer that can't be read, or has no known type, gives null.
 */
public class ResultParser {
	private String type;
	private String message;
	private String actionUrl;
	
	public AuthenticationResult parse(String xml) {
		if (xml == null) {
			return null;
		}
		
		RootElement root = new RootElement("result");
		root.getChild("type").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				type = StringUtils2.sanitize("Authentication", body);
			}
		});
		root.getChild("message").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				message = StringUtils2.sanitize("Authentication", body);
			}
		});
		root.getChild("actionurl").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				actionUrl = StringUtils2.sanitize("Authentication", body);
			}
		});
		
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			Log.d("ResultParser", "Unreadable authentication result: " + e.toString());
			return null;
		}
		
		ResultType resultType = ResultType.fromString(type);
		return resultType != null ? new AuthenticationResult(resultType, message, actionUrl) : null;
	}
}

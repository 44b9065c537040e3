package com.lanmetra.util;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String checks and the parsing of feed values. The tag argument of the parse methods names the
 * caller in the log when a value can't be parsed.
 */
public class StringUtils2 {

	/**
	 * Date forms read from feeds, tried in order: the form DateAdapter writes, ISO 8601 with a
	 * numeric or "Z" offset, RSS dates and a plain day.
	 */
	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ssz",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd"
	};

	/**
	 * Example: "{{colors:brand}}" with namespace "colors" gives "brand".
	 */
	private static final Pattern TEMPLATE_KEY = Pattern.compile("^\\{\\{\\s*([^:}]+?)\\s*:\\s*([^}]+?)\\s*\\}\\}$");

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return c != null && !c.isEmpty();
	}

	public static boolean notEmpty(CharSequence s) {
		return isNotEmpty(s);
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return isEmpty(s);
	}

	public static boolean isBlank(CharSequence s) {
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean isNotBlank(CharSequence s) {
		return !isBlank(s);
	}

	/**
	 * True when the text holds more than white space.
	 */
	public static boolean hasText(CharSequence s) {
		return isNotBlank(s);
	}

	public static boolean hasValue(CharSequence s) {
		return isNotBlank(s);
	}

	public static boolean hasValue(Uri uri) {
		return uri != null && isNotBlank(uri.toString());
	}

	public static boolean isPresent(CharSequence s) {
		return isNotBlank(s);
	}

	public static boolean isPresent(Collection<?> c) {
		return isNotEmpty(c);
	}

	public static boolean hasItems(Collection<?> c) {
		return isNotEmpty(c);
	}

	/**
	 * A feed body is XML when its first non-blank character is "<"; JSON starts with "{" or "[".
	 */
	public static boolean isXml(String body) {
		if (body == null) {
			return false;
		}
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			// a byte order mark may come before the XML declaration
			if (!Character.isWhitespace(c) && c != '\uFEFF') {
				return c == '<';
			}
		}
		return false;
	}

	/**
	 * The value of a JSON member as text: strings as they are, numbers and booleans in their JSON
	 * form. Null for a missing member, a JSON null, an object or an array.
	 */
	public static String getString(JsonObject json, String key) {
		if (json == null || key == null) {
			return null;
		}
		JsonElement element = json.get(key);
		if (element == null || !element.isJsonPrimitive()) {
			return null;
		}
		return element.getAsString();
	}

	public static String getJsonString(JsonObject json, String key) {
		return getString(json, key);
	}

	/**
	 * The key of a template reference in the given namespace, e.g. "{{colors:brand}}" gives
	 * "brand" for "colors". Null when the value is no such reference.
	 */
	public static String parseTemplateKey(String value, String namespace) {
		if (value != null) {
			Matcher matcher = TEMPLATE_KEY.matcher(value.trim());
			if (matcher.matches() && matcher.group(1).equals(namespace)) {
				return matcher.group(2);
			}
		}
		return null;
	}

	/**
	 * Null for blank or malformed text.
	 */
	public static URL parseUrl(String tag, String s) {
		if (isBlank(s)) {
			return null;
		}
		try {
			return new URL(s.trim());
		} catch (MalformedURLException e) {
			Logger.debug(tag, "Invalid url: " + s);
			return null;
		}
	}

	public static URL toUrl(String tag, String s) {
		return parseUrl(tag, s);
	}

	public static URL resolveUrl(String tag, String s) {
		return parseUrl(tag, s);
	}

	/**
	 * Null for blank text, otherwise the trimmed text as a Uri.
	 */
	public static Uri parseUri(String tag, String s) {
		if (isBlank(s)) {
			Logger.debug(tag, "Empty uri");
			return null;
		}
		return Uri.parse(s.trim());
	}

	/**
	 * The trimmed text; an element without text gives "".
	 */
	public static String parseText(String tag, String body) {
		return body != null ? body.trim() : "";
	}

	public static String parseString(String tag, String body) {
		return parseText(tag, body);
	}

	public static String sanitize(String tag, String body) {
		return parseText(tag, body);
	}

	/**
	 * The trimmed text, or null when it is blank.
	 */
	public static String parseNullableString(String tag, String body) {
		String text = parseText(tag, body);
		return text.length() > 0 ? text : null;
	}

	public static String parseOptionalText(String tag, String body) {
		return parseNullableString(tag, body);
	}

	/**
	 * 0 when the text is not a whole number.
	 */
	public static int parseInt(String tag, String s) {
		if (isBlank(s)) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			Logger.debug(tag, "Invalid number: " + s);
			return 0;
		}
	}

	/**
	 * 0 when the text is not a number.
	 */
	public static double parseDouble(String tag, String s) {
		if (isBlank(s)) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			Logger.debug(tag, "Invalid number: " + s);
			return 0;
		}
	}

	/**
	 * Seconds from either a number of seconds ("95.5") or clock form ("1:35", "1:01:35").
	 * 0 when the text is neither.
	 */
	public static double parseDuration(String tag, String s) {
		if (isBlank(s)) {
			return 0;
		}
		double seconds = 0;
		try {
			for (String part : s.trim().split(":")) {
				seconds = seconds * 60 + Double.parseDouble(part.trim());
			}
		} catch (NumberFormatException e) {
			Logger.debug(tag, "Invalid duration: " + s);
			return 0;
		}
		return seconds;
	}

	/**
	 * Null when the text matches none of the known date forms.
	 */
	public static Date parseDate(String tag, String s) {
		if (isBlank(s)) {
			return null;
		}
		String text = s.trim();
		for (String format : DATE_FORMATS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
				sdf.setLenient(false);
				return sdf.parse(text);
			} catch (ParseException | IllegalArgumentException e) {
				// try the next form
			}
		}
		Logger.debug(tag, "Invalid date: " + s);
		return null;
	}
}

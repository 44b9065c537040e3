/*
 * Static helpers that format elapsed times and dates for display, split a title over two lines,
 * look up map values ignoring case, compare URLs, and parse key="value" lists such as
 * WWW-Authenticate parameters. parseAuthenticateHeader strips the scheme and passes the rest to
 * parseKeyValuePairs; the other methods stand alone.
 */
package com.lanmetra.util;

import android.text.format.DateUtils;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtil {
	
	/**
	 * One hour in milliseconds (3,600,000); durations at or above it gain an hour field.
	 */
	private static int hourMillis = 1000 * 60 * 60;
	/**
	 * Formats millis as elapsed time by treating it as an instant after the epoch and printing it
	 * in UTC, so no local offset shifts the fields. Negative input gives "--:--", and passing
	 * false prefixes a minus sign.
	 */
	public static String formatDuration(int millis, boolean includeAdditionalTimeMarker) {
		
		if (millis < 0) {
			return "--:--";
		}
		
        StringBuilder ret = new StringBuilder();
        
        if (!includeAdditionalTimeMarker) {
			ret.append("-");
		}
        
        Date date = new Date(millis);
        
        String pattern;
        // Integer division decides the pattern: 3,725,000 ms gives 1 and prints "1:02:05", while
        // 90,000 ms gives 0 and prints "01:30".
        if (millis / FormatUtil.hourMillis > 0) {
			pattern = "h:mm:ss";
        }
        else {
			pattern = "mm:ss";
        }
        
        SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        ret.append(dateFormatter.format(date));
		
		return ret.toString();
	}
	
	/**
	 * Replaces the space closest to the middle of the trimmed text with a newline; text with no
	 * usable space comes back trimmed but unsplit.
	 */
	public static String breakLineNearMiddle(String text)
	{
		
		String part = text.trim();

        int middle = part.length()/2;
        
        // These are the nearest space at or after the middle and the nearest at or before it, each
        // -1 when there is none.
        int middle1 = part.indexOf(' ',middle);
        int middle2 = part.lastIndexOf(' ',middle);

        // A later space wins only when it is strictly closer, so ties go to the earlier one:
        // "hello big world" has middle 7 and spaces at 9 and 5, each 2 away, giving "hello\nbig
        // world".
        if (middle1 > 0 && (middle1 - middle) < (middle - middle2)) {
			middle = middle1;
        }
        else if (middle2 > 0) {
			middle = middle2;
        }
        else {
			return part;
        }
        
        // The chosen space itself is dropped because the second substring starts after it.
        part = String.format("%s\n%s",part.substring(0,middle),part.substring(middle+1));
        
		return part;
	}
	
	/**
	 * Scans the entries and returns the value of the first key equal to key ignoring case; when
	 * keys differ only in case, the map's iteration order picks the winner. A null map, a null key
	 * or no match gives null.
	 */
	public static String getMapValueIgnoreCase(String key, Map<String,String> map)
	{
		String value = null;
		if (map != null && key != null)
		{
			for (Map.Entry<String,String> entry : map.entrySet() )
			{
				if (key.equalsIgnoreCase(entry.getKey()))
				{
					value = entry.getValue();
					break;
				}
			}
		}
		return value;
	}

	/**
	 * The parameters of a WWW-Authenticate value, without its scheme. Example:
	 * Bearer error="invalid_token", error_description="expired" gives {error=invalid_token,
	 * error_description=expired}. Null gives an empty map.
	 */
	public static Map<String, String> parseAuthenticateHeader(String value) {
		if (value != null) {
			// Removes a leading scheme token plus whitespace only when a name= follows (the
			// lookahead), so a value that already starts with a parameter is left whole.
			value = value.trim().replaceFirst("^[A-Za-z][\\w.+-]*\\s+(?=[\\w.-]+=)", "");
		}
		return parseKeyValuePairs(value);
	}

	/**
	 * Two URLs match when they differ at most in their fragment or a trailing slash, e.g.
	 * "http://a.example/x/" and "http://a.example/x#top". Null matches nothing.
	 */
	public static boolean urlsMatch(String a, String b) {
		return a != null && b != null && comparableUrl(a).equals(comparableUrl(b));
	}

	/**
	 * Cuts everything from the first '#', then one trailing slash, so "x//" still differs from
	 * "x"; the rest is compared case-sensitively.
	 */
	private static String comparableUrl(String url) {
		int hash = url.indexOf('#');
		String s = hash >= 0 ? url.substring(0, hash) : url;
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

    public static String formatDateTime(Date date, boolean abbreviate)
    {
        String fmtDate = null;
        if (date != null) {
            // A date that falls today shows only the abbreviated time; any other day shows only
            // the date.
            int flags = DateUtils.isToday(date.getTime()) ?  DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME :
                    DateUtils.FORMAT_SHOW_DATE;
            if (abbreviate)
                flags |= DateUtils.FORMAT_ABBREV_ALL;
            // The application context supplies the locale and 12/24-hour setting; a null date
            // returns null.
            fmtDate = DateUtils.formatDateTime(TheChurchApp.getInstance(), date.getTime(), flags);
        }
        return fmtDate;
    }

	public static boolean equalsNullSafe(String a, String b) {
		// The reference check makes two nulls equal; a null a with a non-null b is unequal.
		return a == b || (a != null && a.equals(b));
	}

	public static Map<String, String> parseKeyValuePairs(String string) {
		Map<String, String> map = new HashMap<String, String>();
		if(StringUtils2.notEmpty(string)) {
			// Only double-quoted values are captured, and both name and value need at least one
			// character; each match also consumes an optional comma and spaces before the next
			// pair.
			String regex = "(.+?)=\"(.+?)\",?\\s*";
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(string);
			while(matcher.find() && matcher.groupCount() > 1) {
				// A repeated name overwrites its earlier value.
				map.put(matcher.group(1), matcher.group(2));
			}
		}
		return map;
	}
}

/*
 * Checks the StringUtils2 helpers that feed handling relies on: telling an XML body from a JSON
 * one, turning padded deep-link text into a Uri, and reading only primitive members of a JSON
 * object as strings.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed jobs rest on: XML or JSON body, deep-link URIs, JSON handler members. */
@RunWith(RobolectricTestRunner.class)
public class StringUtils2Test {

	@Test
	public void isXmlTellsXmlFeedsFromJson() {
		assertTrue(StringUtils2.isXml("<?xml version=\"1.0\"?><data/>"));
		// A byte-order mark, a newline and spaces before the first '<' still count as XML.
		assertTrue(StringUtils2.isXml("\uFEFF\n  <data><table/></data>"));
		assertFalse(StringUtils2.isXml("{\"rows\":[]}"));
		// A '<' inside a JSON string does not make the body XML, so the decision rests on how the
		// body starts.
		assertFalse(StringUtils2.isXml("[{\"title\":\"<b>\"}]"));
		// Blank text and null are both rejected, not treated as errors.
		assertFalse(StringUtils2.isXml("   "));
		assertFalse(StringUtils2.isXml(null));
	}

	@Test
	public void parseUriTrimsAndRejectsBlank() {
		// Leading spaces and the trailing newline are trimmed before parsing, so scheme, host and
		// path come out clean.
		Uri uri = StringUtils2.parseUri("test", "  sap7nxqjs://sap/eyJoYW5kbGVyIjoidGFibGUifQ \n");
		assertEquals("sap7nxqjs", uri.getScheme());
		assertEquals("sap", uri.getHost());
		assertEquals("/eyJoYW5kbGVyIjoidGFibGUifQ", uri.getPath());
		// Blank or null text gives null rather than an empty Uri.
		assertNull(StringUtils2.parseUri("test", " "));
		assertNull(StringUtils2.parseUri("test", null));
	}

	@Test
	public void getStringReadsPrimitiveMembersOnly() {
		JsonObject json = new JsonParser().parse(
				"{\"url\":\"http://127.0.0.1/feed\",\"count\":3,\"on\":true,\"none\":null,\"handler\":{\"a\":1},\"list\":[1]}")
				.getAsJsonObject();
		assertEquals("http://127.0.0.1/feed", StringUtils2.getString(json, "url"));
		// A number and a boolean come back as their text form, "3" and "true".
		assertEquals("3", StringUtils2.getString(json, "count"));
		assertEquals("true", StringUtils2.getString(json, "on"));
		// JSON null, a nested object, an array and a missing member all give null.
		assertNull(StringUtils2.getString(json, "none"));
		assertNull(StringUtils2.getString(json, "handler"));
		assertNull(StringUtils2.getString(json, "list"));
		assertNull(StringUtils2.getString(json, "missing"));
		// A null object gives null instead of throwing.
		assertNull(StringUtils2.getJsonString(null, "url"));
	}
}

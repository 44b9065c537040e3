package com.lanmetra.util.crypto;

import com.lanmetra.util.cache.LocalCache;

import java.nio.charset.Charset;

/**
 * Hashing of secrets before they are sent, such as the legacy authenticator's password.
 */
public class HashUtil
{
	/**
	 * The MD5 of the text's UTF-8 bytes as 32 lowercase hex characters, the same form LocalCache
	 * checks files with. A null text gives null.
	 */
	public static String hash(String text)
	{
		if (text == null)
			return null;
		return LocalCache.md5Hash(text.getBytes(Charset.forName("UTF-8")));
	}
}

package com.lanmetra.thechurchapp.api;

import java.util.Map;

/**
 * Receives the result of a feed request made through ApiManager.
 */
public interface FeedCallback {

	void FeedLoaded(String feed, int statusCode, Map<String, String> headers);

	void FeedLoadError(Exception e);
}

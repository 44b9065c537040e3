package com.lanmetra.thechurchapp.api;

/**
 * The name ActionHandler uses for {@link FeedCallback}.
 */
public interface FeedLoadListener extends FeedCallback {
}

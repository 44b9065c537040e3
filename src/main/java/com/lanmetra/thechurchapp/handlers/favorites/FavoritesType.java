/*
 * Kinds of favorites; FavoritesManager has handlers only for APPS, MEDIA_ITEMS and MEDIA_SERIES.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

public enum FavoritesType {
  UNKNOWN, APPS, MEDIA_ITEMS, MEDIA_SERIES, NONE;
}

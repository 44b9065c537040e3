/*
 * Holds one lazily created shared instance that maps APPS, MEDIA_ITEMS and MEDIA_SERIES each to a
 * single FavoritesHandler built in the constructor. Every caller therefore gets the same handler
 * for a type.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import java.util.HashMap;

public class FavoritesManager {
  private HashMap<String, FavoritesHandler> handlers = new HashMap<>();

  public FavoritesManager() {
    handlers.put("apps", new FavoritesHandler(FavoritesType.APPS));
    handlers.put("mediaItems", new FavoritesHandler(FavoritesType.MEDIA_ITEMS));
    handlers.put("mediaSeries", new FavoritesHandler(FavoritesType.MEDIA_SERIES));
  }

  private static FavoritesManager instance = null;

  public static FavoritesManager getInstance() {
    if (instance == null)
      instance = new FavoritesManager();
    return instance;
  }

  public FavoritesHandler getHandler(FavoritesType favoritesType) {
    FavoritesHandler handler = null;
    // Each enum value is turned into an internal string key; UNKNOWN and NONE match no case and
    // return null.
    switch (favoritesType) {
      case APPS:
        handler = handlers.get("apps");
        break;
      case MEDIA_ITEMS:
        handler = handlers.get("mediaItems");
        break;
      case MEDIA_SERIES:
        handler = handlers.get("mediaSeries");
        break;
    }
    return handler;
  }
}

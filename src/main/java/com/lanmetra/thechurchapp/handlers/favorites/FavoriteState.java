/*
 * Names the states a favorite can be in: unknown, action pending, default or auth error, ready for
 * action, or none.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

public enum FavoriteState {
  UNKNOWN, ACTION_PENDING,

  ERROR_DEFAULT, ERROR_AUTH,

  READY_FOR_ACTION,

  NONE
}

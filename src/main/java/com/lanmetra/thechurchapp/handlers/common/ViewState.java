/*
 * Two display states for a view: its default content or loading.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum ViewState {
    DEFAULT,
    LOADING
}

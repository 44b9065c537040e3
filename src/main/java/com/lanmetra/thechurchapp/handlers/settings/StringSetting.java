package com.lanmetra.thechurchapp.handlers.settings;

/**
 * A text setting (JSON "type":"string"); its value stays the JSON value it was given.
 */
public class StringSetting extends Setting {

    public StringSetting() {
    }
}

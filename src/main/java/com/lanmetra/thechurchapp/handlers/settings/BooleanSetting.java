package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * An on/off setting (JSON "type":"bool", or no type). Without a value it reads as its default,
 * and without either as off.
 */
public class BooleanSetting extends Setting {

    public BooleanSetting() {
    }

    public BooleanSetting(boolean defaultValue) {
        this.defaultValue = new JsonPrimitive(defaultValue);
    }

    public boolean getBooleanValue() {
        JsonElement current = getValue();
        return current != null && current.isJsonPrimitive() && current.getAsBoolean();
    }

    public void setBooleanValue(boolean booleanValue) {
        value = new JsonPrimitive(booleanValue);
    }

    public BooleanSetting copy() {
        BooleanSetting copy = new BooleanSetting();
        copy.appKey = appKey;
        copy.sapId = sapId;
        copy.featureType = featureType;
        copy.value = value;
        copy.defaultValue = defaultValue;
        return copy;
    }
}

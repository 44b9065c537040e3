/*
 * Holds one feature setting whose JSON value is read and written by Gson and kept in
 * SharedPreferences. Gson sees only fields marked @Expose, and defaultValue is read from JSON but
 * never written out. createGsonBuilder makes Gson fill this same instance rather than a new one,
 * so applySavedValue and fromJson both write into the receiver. A setting is stored only when
 * getSettingKey yields a key: applySavedValue reads the stored JSON, and saveValue writes toJson
 * under that key.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.lang.reflect.Type;

public class Setting {
    @Expose
    @SerializedName("appkey")
    public String appKey;

    @Expose
    @SerializedName("sapid")
    public String sapId;

    @Expose
    @SerializedName("feature")
    public FeatureType featureType;

    @Expose
    public JsonElement value;

    @Expose(serialize = false)
    protected JsonElement defaultValue;

    /**
     * Only two cases get a key, built from the enum's Java name rather than its JSON name: a
     * MASTER setting with appKey "abc" gives "setting_MASTER_abc" ("setting_MASTER" without an
     * appKey), and a NOTIFICATIONS_CHANNEL with sapId "42" gives
     * "setting_NOTIFICATIONS_CHANNEL_42"; every other case gives null.
     */
    private String getSettingKey() {
        String settingKey = null;
        if (featureType == FeatureType.NOTIFICATIONS_CHANNEL && sapId != null) {
            settingKey = String.format("setting_%s_%s", featureType.name(), sapId);
        } else if (featureType == FeatureType.MASTER) {
            settingKey = String.format("setting_%s", featureType.name());
            if (appKey != null) {
                settingKey = String.format("%s_%s", settingKey, appKey);
            }
        }
        return settingKey;
    }

    public void applySavedValue() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        if (getSettingKey() != null && preferences.contains(getSettingKey())) {
            String json = preferences.getString(getSettingKey(), null);
            // The InstanceCreator hands Gson this object, so parsing writes the stored exposed
            // fields straight into it.
            Setting setting = createGsonBuilder().create().fromJson(json, getClass());
            this.value = setting.value;
        }
    }

    /**
     * True only for a MASTER setting, or a notification channel that has a sapId.
     */
    public boolean canSaveValue() {
        return this.getSettingKey() != null;
    }

    public GsonBuilder createGsonBuilder() {
        final Setting self = this;

        // Deserialization fills this instance instead of creating a new one
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(getClass(), new InstanceCreator() {
            @Override
            public Object createInstance(Type type) {
                return currentSetting(type);
            }

            public Setting currentSetting(Type type) {
                return self;
            }
        }).serializeNulls();
    }

    public Setting fromJson(String json) {
        return createGsonBuilder().create().fromJson(json, this.getClass());
    }

    /**
     * Falls back to defaultValue while no value has been set or loaded.
     */
    protected JsonElement getValue() {
        return value != null ? value : defaultValue;
    }

    public void saveValue() {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString(getSettingKey(), toJson());
        // commit() writes synchronously before returning.
        editor.commit();
    }

    public String toJson() {
        // serializeNulls keeps null fields in the output, and defaultValue is left out.
        return createGsonBuilder().create().toJson(this);
    }

    /**
     * JSON uses the lower-case SerializedName strings, while preference keys use name().
     */
    public enum FeatureType {
        @SerializedName("none")
        NONE,

        @SerializedName("appUser")
        APP_USER,

        @SerializedName("geofencing")
        GEOFENCING,

        @SerializedName("master")
        MASTER,

        @SerializedName("notifications_channel")
        NOTIFICATIONS_CHANNEL,

        @SerializedName("unknown")
        UNKNOWN
    }
}

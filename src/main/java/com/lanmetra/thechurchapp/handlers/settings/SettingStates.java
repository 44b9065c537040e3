/*
 * Collects the settings to send to the server from the settings table. It walks each row's child
 * settings and keeps those with a non-null value, but only for rows whose own setting has a
 * non-empty sapId. Boolean channel settings are first combined with the app's master switch, so a
 * channel reads as off while notifications are off. toJson writes the list through
 * SettingTypeAdapter, or returns null when nothing was kept.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapter;
import com.lanmetra.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class SettingStates {
    @Expose
    List<Setting> settings = new ArrayList<Setting>();

    public SettingStates(List<SettingsRow> tableRows, String appKey) {
        // Loaded once and shared by every row, from the saved master value for appKey.
        BooleanSetting masterSetting = SettingsHandler.getMasterSetting(appKey);

        for (SettingsRow row : tableRows) {
            if (row.settings != null) {
                for (Setting setting : row.settings) {
                    // The sapId test is on the row's own setting, not on the child being added.
                    if (StringUtils2.isNotEmpty(row.setting.sapId)) {
                        Setting settingToAdd = setting;

                        // A notification channel only counts as enabled while the master switch is on
                        if (setting instanceof BooleanSetting && setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL && (setting.value != null || masterSetting.value != null)) {
                            // The AND goes on the object returned by copy(), not on setting
                            // itself: channel true with master false gives false.
                            BooleanSetting booleanSetting = ((BooleanSetting) setting).copy();
                            booleanSetting.setBooleanValue(booleanSetting.getBooleanValue() && masterSetting.getBooleanValue());
                            settingToAdd = booleanSetting;
                        }

                        // Settings still without a value are not sent.
                        if (settingToAdd.value != null) {
                            settings.add(settingToAdd);
                        }
                    }
                }
            }
        }
    }

    public GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(CommonTypeAdapter.FACTORY).registerTypeAdapterFactory(SettingTypeAdapter.FACTORY).serializeNulls();
    }

    public String toJson() {
        // An empty list gives null instead of a JSON object with an empty array.
        return !settings.isEmpty() ? createGsonBuilder().create().toJson(this) : null;
    }
}

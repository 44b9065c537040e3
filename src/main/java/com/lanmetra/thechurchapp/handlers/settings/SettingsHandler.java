/*
 * Navigation handler for a settings screen whose "items" become SettingsRow entries. parseJson
 * checks for notification channel rows; if any are found it puts the app's master switch first,
 * sets a default updateUrl, and enables the items from the master value. After the first parse it
 * keeps a snapshot of the settings' state JSON. uploadSettings rebuilds that JSON and, when it
 * differs from the snapshot, stores the new snapshot and queues an upload.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.os.Build;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils2;

import java.util.List;

public class SettingsHandler extends NavigationHandler {
    @Expose
    @SerializedName("push_token_url")
    public String pushTokenUrl;

    @Expose
    public String updateUrl;

    @Expose
    @SerializedName("appkey")
    public String appKey;

    @Expose
    @SerializedName("items")
    public List<SettingsRow> tableRows;
    /**
     * Snapshot of the state JSON: taken on the first parse that has rows, and replaced whenever
     * uploadSettings sees a change.
     */
    private String initialSettingStatesJson;
    public boolean hasNotificationSettings = false;
    /**
     * Follows the master switch when notification settings exist; stays true otherwise.
     */
    public boolean itemsEnabled = true;
    /**
     * Created on first getFragment call and cleared by resetFragment so a new one is built later.
     */
    protected SettingsFragment fragment = null;

    public SettingsHandler() {
        type = HandlerType.Settings;
    }

    public static BooleanSetting getMasterSetting(final String appKey) {
        // Starts from BooleanSetting(true), then takes any value saved under the MASTER key for
        // appKey, such as "setting_MASTER_x" for appKey "x".
        BooleanSetting setting = new BooleanSetting(true);
        setting.featureType = Setting.FeatureType.MASTER;
        setting.appKey = appKey;
        setting.applySavedValue();
        return setting;
    }

    private String getSettingStatesJson() {
        // Null both when there are no rows and when no row yields a setting value.
        return tableRows == null ? null : new SettingStates(tableRows, appKey).toJson();
    }

    public static boolean notificationsEnabled(String appKey) {
        return getMasterSetting(appKey).getBooleanValue();
    }

    @Override
    public GsonBuilder createGsonBuilder() {
        return super.createGsonBuilder().registerTypeAdapterFactory(HandlerAdapterFactory.FACTORY);
    }

    public AppHandler getAssociatedAppHandler() {
        return null;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new SettingsFragment(this);
        }

        return fragment;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        // SettingsActivity is used only on API 21 (Lollipop) and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?  SettingsActivity.class : super.getTargetActivityClass();
    }

    @Override
    public String getTitle() {
        // With an ICON header, the title comes from the first header item, when there is one.
        return getHeaderStyle() == Header.HeaderStyle.ICON && header.getItem(0) != null ? header.getItem(0).getName() : super.getTitle();
    }

    @Override
    public boolean parseJson(String json) {
        boolean success = super.parseJson(json);
        if (success) {
            if (tableRows != null) {
                for (SettingsRow row : tableRows) {
                    // One notification channel row is enough to set the flag.
                    if (row.setting != null && row.setting.featureType == Setting.FeatureType.NOTIFICATIONS_CHANNEL) {
                        hasNotificationSettings = true;
                        break;
                    }
                }
            }

            if (hasNotificationSettings) {
                if (StringUtils2.isEmpty(updateUrl)) {
                    // Notification settings fall back to the API manager's settings URL when the
                    // JSON gives none.
                    updateUrl = ApiManager.getInstance().getSettingsUrl();
                }

                BooleanSetting setting = getMasterSetting(appKey);
                // The flag is set only when tableRows exists, so inserting the master row at index
                // 0 puts it first.
                tableRows.add(0, new SettingsRow(setting));
                // While the master switch is off the other items are marked disabled.
                itemsEnabled = setting.getBooleanValue();
            }

            if (tableRows != null && initialSettingStatesJson == null) {
                // Only the first parse sets the baseline, so later parses do not hide changes not
                // yet uploaded.
                initialSettingStatesJson = getSettingStatesJson();
            }
        }

        return success;
    }

    @Override
    public void resetFragment() {
        this.fragment = null;
    }

    public void uploadSettings() {
        String json = getSettingStatesJson();
        // Upload only when the states differ from the last known ones
        if ((json != null ? json.hashCode() : 0) != (initialSettingStatesJson != null ? initialSettingStatesJson.hashCode() : 0)) {
            // The snapshot moves forward before the URL check, so a change with no updateUrl is
            // still counted as seen.
            initialSettingStatesJson = json;

            if (updateUrl != null) {
                AsyncDataUploader.QueuedUpload upload = new AsyncDataUploader.QueuedUpload();

                upload.authProviderId = this.authProviderId;
                upload.data = json;
                // Passed to the uploader as the retry limit for this upload.
                upload.retryCount = 3;
                upload.url = updateUrl;

                if (!hasNotificationSettings) {
                    // Plain settings use PUT with an id named after the first row setting's
                    // feature, such as "Settings_GEOFENCING".
                    upload.uploadId = "Settings_";
                    upload.method = "PUT";
                    for (SettingsRow row : tableRows) {
                        if (row.setting != null) {
                            upload.uploadId = String.format("%s%s", upload.uploadId, row.setting.featureType.name());
                            break;
                        }
                    }
                } else {
                    // Notification settings always share this one id and are sent by POST.
                    upload.uploadId = "NotificationSettings";
                    upload.method = "POST";
                }

                AsyncDataUploader.getInstance().queueItem(upload);
                // Sending starts at once instead of waiting for a later flush.
                AsyncDataUploader.transmitQueuedItems();
            }
        }
    }
}

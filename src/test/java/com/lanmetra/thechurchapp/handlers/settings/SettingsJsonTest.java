/*
 * Unit-checks SettingsHandler parsing and the Setting classes without any screen. channel builds a
 * notification-channel BooleanSetting with a given sapid and value, and parse wraps item JSON in a
 * feed with an update URL and asserts that it parses. The tests check that each setting is read as
 * its type, that a value saved on the device overrides the feed's, that a master row comes first,
 * which settings may be saved on the device, and the JSON that SettingStates builds for upload.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.TheChurchApp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings JSON rules: setting types, values saved on the device, the master row, and the uploaded states. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJsonTest
{
    private static BooleanSetting channel(String sapId, boolean on)
    {
        BooleanSetting setting = new BooleanSetting();
        setting.featureType = Setting.FeatureType.NOTIFICATIONS_CHANNEL;
        setting.sapId = sapId;
        setting.setBooleanValue(on);
        return setting;
    }

    private static SettingsHandler parse(String items)
    {
        SettingsHandler handler = new SettingsHandler();
        assertTrue(handler.parseJson("{\"updateUrl\":\"http://127.0.0.1:1/settings\",\"items\":[" + items + "]}"));
        return handler;
    }

    @Test
    public void settingsAreReadAsTheirTypeWithTheValueSavedOnTheDeviceAndAMasterRowFirst()
    {
        // Saved as off before parsing, so it overrides the feed's true for the same sapid.
        channel("sermons", false).saveValue();
        SettingsHandler handler = parse(
                "{\"title\":\"Sermons\",\"style\":\"switch\",\"setting\":{\"sapid\":\"sermons\",\"feature\":\"notifications_channel\",\"value\":true}},"
                + "{\"style\":\"switch\",\"setting\":{\"type\":\"string\",\"sapid\":\"name\",\"feature\":\"none\",\"value\":\"Ann\"}},"
                + "{\"style\":\"switch\",\"setting\":{\"type\":\"colour\",\"sapid\":\"tint\"}}");

        List<SettingsRow> rows = handler.tableRows;
        // Three items give four rows because a master row is put at index 0.
        assertEquals(4, rows.size());
        assertEquals(Setting.FeatureType.MASTER, rows.get(0).setting.featureType);
        assertEquals(SettingsRow.Style.SWITCH, rows.get(0).style);
        assertEquals("Allow notifications", rows.get(0).getName());
        assertTrue(handler.hasNotificationSettings && handler.itemsEnabled);

        assertFalse(((BooleanSetting) rows.get(1).setting).getBooleanValue());
        assertEquals("Ann", ((StringSetting) rows.get(2).setting).value.getAsString());
        // The colour-typed item yields a row with no setting.
        assertNull(rows.get(3).setting);
    }

    @Test
    public void onlyNotificationChannelsWithAnIdAndTheMasterAreKeptOnTheDevice()
    {
        BooleanSetting master = SettingsHandler.getMasterSetting("KEY");
        // With no saved value, the master for an app key reads as on.
        assertTrue(master.getBooleanValue());
        master.setBooleanValue(false);
        master.saveValue();
        assertFalse(SettingsHandler.notificationsEnabled("KEY"));
        // The master is kept per app key: turning KEY's master off leaves the master for a null
        // key on.
        assertTrue(SettingsHandler.notificationsEnabled(null));
        // Its preference key joins MASTER with the app key.
        assertTrue(TheChurchApp.getPreferences().contains("setting_MASTER_KEY"));

        // A channel without a sapid can't be saved on the device, and neither can a geofencing
        // setting.
        assertFalse(channel(null, true).canSaveValue());
        BooleanSetting geofencing = channel("near", true);
        geofencing.featureType = Setting.FeatureType.GEOFENCING;
        assertFalse(geofencing.canSaveValue());

        SettingsHandler handler = parse("{\"style\":\"switch\",\"setting\":{\"sapid\":\"zone\",\"feature\":\"geofencing\",\"value\":true}}");
        // A geofencing item alone neither sets hasNotificationSettings nor adds the master row, so
        // there is one row.
        assertFalse(handler.hasNotificationSettings);
        assertEquals(1, handler.tableRows.size());
    }

    @Test
    public void theUploadedStatesMaskChannelsByTheMasterAndLeaveOutSettingsWithoutAValue()
    {
        SettingsRow row = new SettingsRow();
        row.setting = channel("events", true);
        BooleanSetting noValue = channel("news", true);
        noValue.value = null;
        row.settings = List.of(row.setting, noValue);

        // A setting whose value is null is left out of the list.
        assertEquals("{\"settings\":[{\"appkey\":null,\"sapid\":\"events\",\"feature\":\"notifications_channel\",\"value\":true}]}",
                new SettingStates(List.of(row), null).toJson());
        row.settings = List.of(noValue);
        // With nothing to send, toJson returns null instead of an empty list.
        assertNull(new SettingStates(List.of(row), null).toJson());
        row.settings = List.of(row.setting, noValue);

        BooleanSetting master = SettingsHandler.getMasterSetting(null);
        master.setBooleanValue(false);
        master.saveValue();
        // Once the master switch has a value, a channel without one is sent too, as off.
        assertEquals("{\"settings\":[{\"appkey\":null,\"sapid\":\"events\",\"feature\":\"notifications_channel\",\"value\":false},"
                + "{\"appkey\":null,\"sapid\":\"news\",\"feature\":\"notifications_channel\",\"value\":false}]}",
                new SettingStates(List.of(row), null).toJson());
        // The masking changes only the uploaded JSON; the channel's own value stays true.
        assertTrue(((BooleanSetting) row.setting).getBooleanValue());
    }
}

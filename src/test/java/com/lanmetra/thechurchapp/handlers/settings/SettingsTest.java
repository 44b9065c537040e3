/*
 * Drives the settings screen from the Settings menu row against the server's settings feed. rows
 * turns each list child into a line such as "Sermon alerts off disabled", so one list comparison
 * checks names, switch states and whether each switch can be turned. The first test turns one
 * channel off by a real touch, then turns the master off. It checks the saved preferences, that
 * nothing is posted while the screen is open, and the values posted once the screen is left. The
 * second test removes the header's items from the feed and checks that the rows still show.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, opened from the side menu's "Settings" row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    /** Each row as "name", or "name on|off" for a switch, with " disabled" while it can't be turned. */
    private static List<String> rows(ListView list)
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every row is expected to hold a settings_switch; a row whose switch is not visible
            // gets no state suffix.
            CompoundButton settingSwitch = (CompoundButton) row.findViewById(R.id.settings_switch);
            String text = ((TextView) row.findViewById(R.id.row_name)).getText().toString();
            if (settingSwitch.getVisibility() == View.VISIBLE) {
                // For example, a checked switch that is disabled adds " on disabled".
                text += (settingSwitch.isChecked() ? " on" : " off") + (settingSwitch.isEnabled() ? "" : " disabled");
            }
            rows.add(text);
        }
        return rows;
    }

    @Test
    public void aSwitchIsSavedTheMasterSwitchTurnsTheOthersOffAndTheChangeIsUploadedOnPause() throws Exception
    {
        AppRunner runner = new AppRunner();
        AppRunner.tapMenuRow(runner.launch(null), "Settings");
        Activity settings = runner.runUntil(() -> runner.current() instanceof SettingsActivity
                && AppRunner.texts(runner.current()).contains("Sermon alerts"));
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The icon header shows its item's title and subtitle.
        assertTrue(AppRunner.texts(settings).containsAll(List.of("Settings", "Choose what you hear about")));
        // The master row comes first, then the two channels, then a plain Inbox row with no
        // switch.
        assertEquals(List.of("Allow notifications on", "Sermon alerts on", "Event reminders on", "Inbox"), rows(list));

        // A finger on the switch reaches its row (the switch takes no touch), whose tap saves the setting.
        View sermonSwitch = AppRunner.row(settings, "Sermon alerts").findViewById(R.id.settings_switch);
        // The touch lands at the switch's centre in window coordinates: a 100×40 switch at (600,
        // 300) is touched at (650, 320).
        int[] at = new int[2];
        sermonSwitch.getLocationInWindow(at);
        float x = at[0] + sermonSwitch.getWidth() / 2f, y = at[1] + sermonSwitch.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and, 80 ms later, an up at the same point make one tap.
        settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        settings.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
        runner.runUntil(() -> rows(list).contains("Sermon alerts off"));
        assertEquals(List.of("Allow notifications on", "Sermon alerts off", "Event reminders on", "Inbox"), rows(list));
        // The preference key joins the feature type with the channel's sapid.
        assertTrue(TheChurchApp.getPreferences().getString("setting_NOTIFICATIONS_CHANNEL_channel-sermons", "")
                .contains("\"value\":false"));

        AppRunner.tap(settings, "Allow notifications");
        // Turning the master off shows every channel as off and disables its switch.
        runner.runUntil(() -> rows(list).contains("Event reminders off disabled"));
        assertEquals(List.of("Allow notifications off", "Sermon alerts off disabled", "Event reminders off disabled", "Inbox"), rows(list));
        assertFalse(SettingsHandler.notificationsEnabled(null));
        // Changes are not posted while the screen is open.
        assertFalse(runner.server.log().toString().contains("POST /settings"));

        // Leaving the screen posts the states, and the server then holds both channels as off,
        // masked by the master.
        runner.back();
        runner.runUntil(() -> runner.server.log().contains("POST /settings 200"));
        assertEquals("{channel-sermons=false, channel-events=false}", runner.settings.values.toString());
    }

    @Test
    public void anIconHeaderWithoutItemsStillShowsTheRows() throws Exception
    {
        AppRunner runner = new AppRunner();
        // The header's item list is cut out of the served file, leaving a header with no items.
        runner.server.route("/settings", (request, server) -> new ApiServer.Response(200, server.file("/settings/feed.json")
                .replace(", \"items\": [ { \"title\": \"Settings\", \"subtitle\": \"Choose what you hear about\" } ]", "")));
        AppRunner.tapMenuRow(runner.launch(null), "Settings");
        Activity settings = runner.runUntil(() -> runner.current() instanceof SettingsActivity
                && AppRunner.texts(runner.current()).contains("Sermon alerts"));
        assertEquals(List.of("Allow notifications on", "Sermon alerts on", "Event reminders on", "Inbox"), rows((ListView) settings.findViewById(android.R.id.list)));
    }
}

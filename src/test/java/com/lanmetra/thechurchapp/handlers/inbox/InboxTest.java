/*
 * Drives the app through AppRunner from the side menu into InboxActivity and checks the inbox
 * pages against the server's messages. Each test gets a fresh AppRunner in setUp. openInbox waits
 * until the inbox activity is current and shows a given text, so every check after it runs on a
 * loaded page. The tests cover paging with a "Show more" row, opening a message and the read time
 * it stores in preferences, the page shown while the master notification setting is off, and the
 * page for an empty inbox.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.stubs.InboxRoutes;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.settings.BooleanSetting;
import com.lanmetra.thechurchapp.handlers.settings.SettingsActivity;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox, opened from the side menu's "Inbox" row, and the rules of its pages. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    /**
     * Launches with no start intent, taps the "Inbox" menu row, and returns once the current
     * activity is an InboxActivity showing the given text. Waiting on the text as well as the
     * class means the caller never reads a list that is still loading.
     */
    private Activity openInbox(String shown)
    {
        AppRunner.tapMenuRow(runner.launch(null), "Inbox");
        return runner.runUntil(() -> runner.current() instanceof InboxActivity && AppRunner.texts(runner.current()).contains(shown));
    }

    @Test
    public void showsPageOneLoadsPageTwoOpensAMessageAndRecordsTheReadTime()
    {
        Activity inbox = openInbox("Welcome to the app");
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        assertTrue(AppRunner.texts(inbox).contains("Inbox"));
        // One page of PAGE_SIZE messages plus the "Show more" row, so with a page size of 10 the
        // list would count 11.
        assertEquals(InboxRoutes.PAGE_SIZE + 1, list.getCount());

        // The row is scrolled into view first so the tap below can find it.
        AppRunner.scrollTo(list, "Show more");
        AppRunner.tap(inbox, "Show more");
        // The second page adds another PAGE_SIZE rows and the "Show more" row stays, giving 2 ×
        // PAGE_SIZE + 1, e.g. 21 for a page size of 10.
        runner.runUntil(() -> list.getCount() == 2 * InboxRoutes.PAGE_SIZE + 1);
        AppRunner.scrollTo(list, "Prayer meeting tonight");

        // Taken before the tap so the stored read time can be bounded on both sides: between this
        // value and the clock read after the message opens.
        long before = System.currentTimeMillis();
        AppRunner.tap(inbox, "Prayer meeting tonight");
        Activity message = runner.runUntil(() -> runner.current() != inbox
                && AppRunner.texts(runner.current()).contains("Prayer meeting tonight. More details at the welcome desk on Sunday."));
        assertTrue(AppRunner.texts(message).containsAll(List.of("Prayer meeting tonight", "Grace Hill Chapel")));
        long readTime = TheChurchApp.getPreferences().getLong("inbox_last_read_time", 0);
        assertTrue(readTime >= before && readTime <= System.currentTimeMillis());
    }

    @Test
    public void withNotificationsOffShowsTheDisabledPageWhoseButtonOpensSettings()
    {
        // Turning the master switch off and saving it before launch makes the inbox open on its
        // disabled page.
        BooleanSetting master = SettingsHandler.getMasterSetting(null);
        master.setBooleanValue(false);
        master.saveValue();

        Activity inbox = openInbox("Notifications are turned off, so your inbox is empty.");
        // While notifications are off, no /inbox request reaches the server.
        assertFalse(runner.server.log().toString().contains("/inbox "));

        AppRunner.tap(inbox, "Edit settings");
        Activity settings = runner.runUntil(() -> runner.current() instanceof SettingsActivity
                && AppRunner.texts(runner.current()).contains("Allow notifications"));
        // Tapping the row turns the master back on, and on the way back the same inbox activity
        // reloads and shows the messages.
        AppRunner.tap(settings, "Allow notifications");
        runner.back();
        runner.runUntil(() -> runner.current() == inbox && AppRunner.texts(inbox).contains("Welcome to the app"));
    }

    @Test
    public void noMessagesShowTheEmptyPage()
    {
        // With no messages on the server the empty page shows, and it has no "Show more" row.
        runner.inbox.messages.clear();
        Activity inbox = openInbox("You have no messages.");
        assertFalse(AppRunner.texts(inbox).contains("Show more"));
    }
}

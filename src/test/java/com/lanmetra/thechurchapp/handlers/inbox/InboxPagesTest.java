package com.lanmetra.thechurchapp.handlers.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;
import com.lanmetra.stubs.AppRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox's page rules: the empty page, and "Show more" only while a page brings new rows. */
@RunWith(RobolectricTestRunner.class)
public class InboxPagesTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    private Activity openInbox(String shown)
    {
        AppRunner.tapMenuRow(runner.launch(null), "Inbox");
        return runner.runUntil(() -> runner.current() instanceof InboxActivity && AppRunner.texts(runner.current()).contains(shown));
    }

    @Test
    public void noMessagesShowTheEmptyPage()
    {
        runner.inbox.messages.clear();
        Activity inbox = openInbox("You have no messages.");
        assertFalse(AppRunner.texts(inbox).contains("Show more"));
    }

    @Test
    public void showMoreStaysWhileAPageBringsNewRowsAndGoesWhenOneBringsNone()
    {
        runner.inbox.messages.subList(7, runner.inbox.messages.size()).clear();
        Activity inbox = openInbox("Welcome to the app");
        ListView list = (ListView) inbox.findViewById(android.R.id.list);

        AppRunner.scrollTo(list, "Show more");
        AppRunner.tap(inbox, "Show more");
        runner.runUntil(() -> list.getAdapter().getCount() == 7 + 1);
        assertEquals(1, list.getFooterViewsCount());

        AppRunner.scrollTo(list, "Show more");
        AppRunner.tap(inbox, "Show more");
        runner.runUntil(() -> list.getFooterViewsCount() == 0);
        assertEquals(7, list.getAdapter().getCount());
    }
}

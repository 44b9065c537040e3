/*
 * Taps three side-menu rows from one home screen in turn. For each row, it waits until
 * FragmentHostActivity shows the expected texts, checks which handler class that screen hosts,
 * then finishes it and returns before the next row is tapped. At the end the server log must show
 * a successful GET of each handler's feed.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The side menu's Ministries (subtabs), More and Locations rows open their handlers' feeds. */
@RunWith(RobolectricTestRunner.class)
public class SubtabsMoreLocationsTest
{
    @Test
    public void eachSideMenuRowOpensItsHandlersFeed() throws Exception
    {
        AppRunner runner = new AppRunner();
        MainActivity home = runner.launch(null);
        // Each row holds the menu label, the handler class expected in the opened screen, and
        // texts that must all be shown.
        Object[][] rows = {
            {"Ministries", SubtabsHandler.class, List.of("This Week", "Events", "Sermons")},
            {"More", MoreHandler.class, List.of("More", "About Us", "Bible")},
            {"Locations", LocationsHandler.class, List.of("Locations", "Main Campus", "12 Chapel Road", "North Campus")},
        };
        for (Object[] row : rows) {
            AppRunner.tapMenuRow(home, (String) row[0]);
            @SuppressWarnings("unchecked")
            List<String> shown = (List<String>) row[2];
            // shown is a new local each pass, so the lambda waits on this row's texts only.
            Activity opened = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                    && AppRunner.texts(runner.current()).containsAll(shown));
            assertEquals(row[1], ((FragmentHostActivity) opened).handler.getClass());
            // The opened screen is finished and the runner goes back, so the next tapMenuRow acts
            // on home again.
            opened.finish();
            runner.returnFromFinished();
        }
        assertTrue(runner.server.log().containsAll(List.of("GET /feeds/subtabs.xml 200", "GET /feeds/more.xml 200", "GET /feeds/locations.xml 200")));
    }
}

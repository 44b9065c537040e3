/*
 * Drives the app through AppRunner to reach another congregation's app in three ways: from an
 * app-detail screen's rows and Start button, from a menu row that switches to a sub-app through a
 * loading view, and from a code typed into the app-utility screen. Each test gets a new runner
 * from setUp, and openRow is the shared step that opens the drawer and clicks a row by its title.
 * The checks read the intents recorded by Robolectric's shadow application and the app key held by
 * ApplicationInstance.
 */
package com.lanmetra.thechurchapp.handlers.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.AppUtilityActivity;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SubAppMainActivity;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app-detail screen, a sub-app and the app-utility screen. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest
{
    /**
     * Rebuilt before each test, so no activity or stub-server state carries over between tests.
     */
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    @Test
    public void appDetailShowsTheAppsRowsTheirIntentsAndStartLaunchesTheApp()
    {
        MainActivity home = runner.launch(null);
        openRow(home, "Riverside Chapel");
        Activity detail = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Ruth Alder"));
        assertTrue(AppRunner.texts(detail).toString(), AppRunner.texts(detail).containsAll(List.of("Riverside Chapel",
                "A sister congregation of Grace Hill", "555-0142", "office@riverside.example", "Get directions", "Upcoming events")));

        // getNextStartedActivity takes the recorded intents in order, so each read returns the
        // intent started by the click just before it. The dashes in 555-0142 are expected to be
        // dropped from the tel: URI.
        AppRunner.row(detail, "555-0142").performClick();
        Intent phone = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:5550142", phone.getDataString());
        AppRunner.row(detail, "office@riverside.example").performClick();
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The e-mail row starts a chooser, and the actual send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent message = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(List.of("office@riverside.example"), List.of(message.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Hello Riverside", message.getStringExtra(Intent.EXTRA_SUBJECT));
        AppRunner.row(detail, "Get directions").performClick();
        Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(directions.getDataString(), directions.getDataString().contains("River"));

        AppRunner.tap(detail, "Start");
        // The wait ends only when a new home activity exists and the current instance's key has
        // become RIVERSIDE.
        runner.runUntil(() -> runner.home() != null && runner.home() != home
                && "RIVERSIDE".equals(ApplicationInstance.getCurrentInstance().getAppKey()));
        assertTrue(AppRunner.texts(runner.home()).containsAll(List.of("Welcome", "Events")));
    }

    @Test
    public void anAppRowSwitchesToTheSubAppThroughItsLoadingViewAndCancelReturnsToTheRootApp()
    {
        MainActivity home = runner.launch(null);
        openRow(home, "Open Riverside");
        // The loading view is a SubAppMainActivity showing the target app's name, with a Cancel
        // control.
        Activity loading = runner.runUntil(() -> runner.current() instanceof SubAppMainActivity
                && AppRunner.texts(runner.current()).contains("Opening Riverside Chapel"));
        assertTrue(AppRunner.texts(loading).contains("Cancel"));
        AppRunner.tap(loading, "Cancel");
        // After Cancel, the same activity becomes the home again, with the root key YOUR_APP_KEY
        // and root content such as Sermons.
        runner.runUntil(() -> runner.home() == loading && "YOUR_APP_KEY".equals(ApplicationInstance.getCurrentInstance().getAppKey())
                && AppRunner.texts(loading).contains("Sermons"));

        // When the same row is opened a second time without cancelling, it ends on a different
        // SubAppMainActivity that shows Riverside's content.
        openRow((MainActivity) loading, "Open Riverside");
        runner.runUntil(() -> runner.home() instanceof SubAppMainActivity && runner.home() != loading
                && AppRunner.texts(runner.home()).containsAll(List.of("Riverside Chapel", "Welcome")));
    }

    @Test
    public void typingACodeInTheAppUtilityScreenLaunchesThatApp()
    {
        Activity utility = runner.start(new Intent(RuntimeEnvironment.getApplication(), AppUtilityActivity.class));
        ((EditText) utility.findViewById(R.id.utility_input)).setText("riverside");
        utility.findViewById(R.id.utility_submit).performClick();
        // The code is typed as "riverside", but the appKey extra is expected in upper case.
        MainActivity app = (MainActivity) runner.runUntil(() -> runner.home() != null);
        assertEquals("RIVERSIDE", app.getIntent().getStringExtra("appKey"));
        assertTrue(AppRunner.texts(app).containsAll(List.of("Riverside Chapel", "Welcome", "Events")));
    }

    /**
     * Throws an AssertionError if no TableRow in the drawer has this name. Items of other types in
     * the adapter are skipped.
     */
    private void openRow(MainActivity home, String title)
    {
        DrawerLayout drawer = home.findViewById(R.id.main_drawer_layout);
        home.findViewById(R.id.app_menu_button).performClick();
        // The wait covers both drawing and the open state, so the list's adapter is filled before
        // it is scanned.
        runner.runUntil(() -> AppRunner.draw(home) && drawer.isDrawerOpen(Gravity.START));
        ListView list = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TableRow && title.equals(((TableRow) item).getName())) {
                // A click by position with a null view is enough to reach the list's item-click
                // listener.
                list.performItemClick(null, i, 0);
                // Waiting for the drawer to close means the caller continues only once the row's
                // action has been dispatched.
                runner.runUntil(() -> AppRunner.draw(home) && !drawer.isDrawerOpen(Gravity.START));
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }
}

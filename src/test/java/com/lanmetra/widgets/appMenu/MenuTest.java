/*
 * Checks the side menu, the debug screen, the overflow menu, coach marks, launcher shortcuts and
 * favourites by driving the app under Robolectric through an AppRunner, whose server answers the
 * API and whose runUntil waits for a condition. Each test gets a fresh runner from setUp and
 * starts with runner.launch. The public static helpers are also used by other tests. withTriggers
 * has to be called before the launch so that the setup response already carries the coach marks.
 * answer dismisses the shown ShowcaseDialog and waits until its fragment is gone, and halo and
 * bounds both give screen rectangles so a ring can be compared with a button.
 */
package com.lanmetra.widgets.appMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import com.lanmetra.stubs.ApiServer;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.ClipboardActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.showcase.ShowcaseDialog;
import com.lanmetra.widgets.showcase.ShowcaseHaloView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The side menu, debug screen, overflow menu, coach marks, shortcuts and favourites. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        // Each test starts from a new runner, but process-wide singletons are not reset here,
        // which is why the shortcut test clears the shortcut manager itself.
        runner = new AppRunner();
    }

    @Test
    public void sideMenuListsTheMenuFeedARowOpensItsScreenAndHoldingTheBadgeOpensDebug()
    {
        MainActivity home = runner.launch(null);
        ListView list = openMenu(home);
        List<String> rows = new ArrayList<>();
        // Only TableRow items are collected, so any other items the adapter holds are left out of
        // the count and the order checked below.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TableRow) {
                rows.add(((TableRow) item).getName());
            }
        }
        assertEquals(23, rows.size());
        assertEquals(List.of("Home", "About Us", "Media"), rows.subList(0, 3));
        assertEquals("Open Riverside", rows.get(rows.size() - 1));

        tapRow(home, list, "About Us");
        // AppRunner.draw(home) runs inside the condition on every check, because, as tapRow notes,
        // the tapped screen opens only once the drawer has closed.
        Activity opened = runner.runUntil(() -> AppRunner.draw(home) && runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
        assertEquals(FragmentHostActivity.class, opened.getClass());

        View badge = home.findViewById(R.id.app_menu_badge_container);
        long tap = SystemClock.uptimeMillis();
        // A short tap is a down and an up 80 ms apart on the same point; it starts a view intent,
        // which getNextStartedActivity consumes so the later peek sees only newer starts.
        badge.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 5, 5, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 80, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent vendor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals("http://pi.vendor.example/app-badge/vendor", vendor.getDataString());

        // A held press sends ACTION_DOWN with no ACTION_UP; after 4.9 s of main-looper time
        // nothing has started yet, and runUntil then waits until DebugActivity is current.
        long down = SystemClock.uptimeMillis();
        badge.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        runner.runUntil(() -> runner.current() instanceof DebugActivity);
    }

    @Test
    public void debugCopyPutsTheDebugTextOnTheClipboardAndEmailSendsIt()
    {
        runner.launch(null);
        // The debug screen is started directly, after a launch, so that the app's state it reports
        // already exists.
        Activity debug = runner.start(new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class));
        assertTrue(AppRunner.texts(debug).contains("YOUR_APP_KEY"));
        debug.findViewById(R.id.debugOverlay_buttonGrid1).findViewById(R.id.debugCopy).performClick();
        runner.runUntil(() -> runner.current() instanceof ClipboardActivity);

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The launch-count entry is stripped from both sides so that a count differing between the
        // two report builds does not fail the comparison; entries end in a carriage return, as the
        // next check shows.
        assertEquals(ApiManager.buildDebugReport().replaceAll("sap-launch-count,\\d+", ""), text.replaceAll("sap-launch-count,\\d+", ""));
        assertTrue(text, text.contains("sap-active-appkey,YOUR_APP_KEY\r"));

        debug.findViewById(R.id.debugOverlay_buttonGrid1).findViewById(R.id.debugEmail).performClick();
        // The email button starts an intent that wraps the send intent in EXTRA_INTENT, as
        // Intent.createChooser does; the inner one is the one checked.
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent message = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, message.getAction());
        assertEquals(text, message.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void overflowMenuShowsTheKebabRowsAndAShareRowOpensItsTargets()
    {
        MainActivity home = runner.launch(null);
        // Registers one fake share target with Robolectric's package manager, so that the share
        // item's submenu has exactly one entry, labelled "Messages", to list and tap.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
        target.activityInfo = new android.content.pm.ActivityInfo();
        target.activityInfo.packageName = "org.example.messages";
        target.activityInfo.name = "org.example.messages.Compose";
        target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "org.example.messages";
        target.activityInfo.exported = true;
        target.nonLocalizedLabel = "Messages";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(share, target);
        MenuBuilder menu = optionsMenu(home);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        // containsAll rather than equals, so other visible items do not fail the test.
        assertTrue(titles.toString(), titles.containsAll(List.of("Grace Hill Chapel", "Events", "About Us", "Share This App")));

        menu.performItemAction(find(menu, "Events"), 0);
        runner.runUntil(() -> runner.current() instanceof FragmentHostActivity && AppRunner.texts(runner.current()).contains("Carol Night"));

        android.view.MenuItem shareItem = find(menu, "Share This App");
        menu.performItemAction(shareItem, 0);
        assertTrue(shareItem.hasSubMenu());
        assertEquals("Messages", shareItem.getSubMenu().getItem(0).getTitle().toString());
        // Tapping the submenu's first entry sends the share text, which joins the app name and the
        // server's welcome page.
        shareItem.getSubMenu().performIdentifierAction(shareItem.getSubMenu().getItem(0).getItemId(), 0);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Join us at Grace Hill Chapel " + runner.server.base() + "/pages/welcome.html", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void coachMarksShowOneALaunchWithTheirRingOnTheirButton()
    {
        // The triggers have to be in place before the launch below fetches the root app's setup.
        withTriggers(runner, "/showcase/triggers.json");
        // A launch shows the tip of the first button that the bar holds when the favourites are read: the overflow
        // button's on a first launch; on a warm one the search button's, whose ring still lies on it once the overflow
        // button, built later, has pushed it aside. Once answered, a tip is not shown or fetched again.
        Map<String, Integer> buttons = Map.of("Find your way", R.id.overflow_button, "Looking for something?", R.id.menuitem_search);
        Set<String> shown = new HashSet<>();
        for (int launch = 0; launch < 2; launch++) {
            MainActivity before = runner.home();
            runner.launch(null);
            // Waiting for a home activity other than the previous one makes the second pass a
            // fresh launch instead of reusing the first screen.
            runner.runUntil(() -> runner.home() != null && runner.home() != before);
            MainActivity home = runner.home();
            // The drawing loop is needed because halo stays null until the ring has been drawn.
            runner.runDrawingUntil(home, () -> halo(home) != null);
            String title = title(dialog(home));
            // The ring must match the screen bounds of the button mapped to the shown tip's title.
            assertEquals(bounds(home.findViewById(buttons.get(title))), halo(home));
            shown.add(title);
            answer(runner, home);
        }
        // Equality with both titles means the two launches showed different tips.
        assertEquals(buttons.keySet(), shown);
        assertEquals(1, runner.server.log().stream().filter(line -> line.contains("/showcase/menu-tip.json")).count());
    }

    @Test
    public void launcherShortcutsAreBuiltFromTheShortcutsFeedAndOpenTheirScreen()
    {
        // The manager is a process-wide singleton; the tests share one process, so this launch starts from none.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lanmetra.util.AppShortcutManager.class, "instance", null);
        MainActivity home = runner.launch(null);
        ShortcutManager manager = home.getSystemService(ShortcutManager.class);
        // Shortcuts are published after the launch, so the test waits until the manager lists any.
        runner.runUntil(() -> !manager.getDynamicShortcuts().isEmpty());
        List<ShortcutInfo> shortcuts = manager.getDynamicShortcuts();
        assertEquals(2, shortcuts.size());
        assertEquals("Sermons", shortcuts.get(0).getShortLabel());
        assertEquals("Events", shortcuts.get(1).getShortLabel());
        assertNotNull(shortcuts.get(0).getIcon());

        // Starting the second shortcut's intent opens a new home activity that shows the events
        // screen's content.
        runner.start(shortcuts.get(1).getIntent());
        runner.runUntil(() -> runner.home() != null && runner.home() != home
                && AppRunner.texts(runner.current()).contains("Carol Night"));
    }

    @Test
    public void favouritesRefreshAtHomeSetsTheDefaultAppAndAChangeSendsItsEvent()
    {
        runner.launch(null);
        // The launch's favourites refresh at home has already set the default app key by this
        // point.
        assertEquals("YOUR_APP_KEY", ApiManager.getDefaultAppKey());
        List<Object> events = new ArrayList<>();
        // The receiver is registered after the launch, so only events caused by the add below are
        // collected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                events.add(intent.getSerializableExtra(FavoritesHandler.EVENT_TYPE));
            }
        }, new IntentFilter(FavoritesHandler.EVENT_TAG));

        FavoritesManager.getInstance().getHandler(FavoritesType.APPS).add(ApplicationInstance.getCurrentInstance());
        runner.runUntil(() -> !events.isEmpty());
        // Adding the current app to the app favourites must send exactly one REFRESHED event and
        // nothing else.
        assertEquals(List.of(FavoritesHandler.EventType.REFRESHED), events);
    }

    /** The setup of the root app with the coach marks of a file of stubs/content. */
    public static void withTriggers(AppRunner runner, String file)
    {
        // The existing /apps/ route is kept and wrapped, so every other path and app still gets
        // its normal answer.
        ApiServer.Route setup = runner.server.routeFor("/apps/");
        runner.server.route("/apps/", (request, server) -> {
            ApiServer.Response response = setup.handle(request, server);
            // Only the root app's setup is changed, and a null response passes through untouched.
            if (response != null && request.path.equals("/apps/YOUR_APP_KEY/setup")) {
                String triggers = server.file(file);
                return new ApiServer.Response(200, response.body.replaceFirst("\\{", "{\"triggers\": " + triggers.replace("$", "\\$") + ","));
            }
            return response;
        });
    }

    public static ShowcaseDialog dialog(MainActivity home)
    {
        // Found by its fragment tag; null while no showcase dialog is attached.
        return (ShowcaseDialog) home.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog");
    }

    /** Answers the dialog shown (the process's showcase in view, which holds back the coach marks until answered). */
    public static void answer(AppRunner runner, MainActivity home)
    {
        // Call this only while a dialog is shown, since dialog(home) would otherwise be null; the
        // wait ends once the fragment is removed, so the next step sees no dialog.
        dialog(home).getDialog().onBackPressed();
        runner.runUntil(() -> dialog(home) == null);
    }

    public static String title(ShowcaseDialog dialog)
    {
        // The dialog's view must already exist, which is why callers first wait for getView() to
        // be non-null.
        return ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString();
    }

    /** The ring of the coach mark shown, once it is drawn; else null. */
    static android.graphics.Rect halo(MainActivity home)
    {
        // Null until both the dialog and its view exist.
        return dialog(home) == null || dialog(home).getView() == null ? null
                : ((ShowcaseHaloView) dialog(home).getView().findViewById(R.id.halo)).highlightRect;
    }

    /** The view's bounds on the screen. */
    static android.graphics.Rect bounds(View view)
    {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // For example, a view at (10, 20) that is 48 by 48 gives Rect(10, 20, 58, 68).
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The options menu as the action bar builds it: the activity's and its fragments' items, prepared. */
    private static MenuBuilder optionsMenu(Activity activity)
    {
        MenuBuilder menu = new MenuBuilder(activity);
        // Create runs before prepare, as the action bar does it, so items shown or hidden while
        // preparing have their final visibility when the titles are read.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static android.view.MenuItem find(MenuBuilder menu, String title)
    {
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf keeps an item with a null title from throwing here; a missing title
            // ends in an AssertionError naming it.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private ListView openMenu(MainActivity home)
    {
        DrawerLayout drawer = home.findViewById(R.id.main_drawer_layout);
        home.findViewById(R.id.app_menu_button).performClick();
        // Waits until the drawer is fully open at the start edge, since the list is read straight
        // after.
        runner.runUntil(() -> AppRunner.draw(home) && drawer.isDrawerOpen(Gravity.START));
        return home.findViewById(R.id.drawer_list);
    }

    /** Taps the menu row with the title; the app opens its screen once the drawer has closed. */
    private void tapRow(MainActivity home, ListView list, String title)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TableRow && title.equals(((TableRow) item).getName())) {
                // Only the adapter position matters here: the view passed is null and the id is 0.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no menu row " + title);
    }
}

package com.lanmetra.widgets.appMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        runner = new AppRunner();
    }

    @Test
    public void explore()
    {
        MainActivity home = runner.launch(null);
        DrawerLayout drawer = home.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(Gravity.START);
        runner.runUntil(() -> draw(home) && drawer.isDrawerOpen(Gravity.START));
        View badge = home.findViewById(R.id.app_menu_badge_container);
        System.out.println("BADGE " + badge.getWidth() + "x" + badge.getHeight());
        long t = SystemClock.uptimeMillis();
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("TAP -> " + next + " " + (next == null ? "" : next.getData()));
        t = SystemClock.uptimeMillis();
        badge.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5100));
        Activity debug = runner.runUntil(() -> runner.current() instanceof DebugActivity);
        System.out.println("DEBUG " + AppRunner.texts(debug));
        debug.findViewById(com.lanmetra.thechurchapp.s_7NXQJS.R.id.debugCopy).performClick();
        runner.runUntil(() -> runner.current() instanceof com.lanmetra.thechurchapp.ClipboardActivity);
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        System.out.println("CLIP " + cm.getPrimaryClip().getItemAt(0).getText());
        debug.findViewById(com.lanmetra.thechurchapp.s_7NXQJS.R.id.debugEmail).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("EMAIL -> " + next + " " + next.getExtras());
    }

    @Test
    public void explore2()
    {
        MainActivity home = runner.launch(null);
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(home);
        home.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        home.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("KEBAB " + menu.getItem(i).getTitle() + " vis=" + menu.getItem(i).isVisible() + " sub=" + menu.getItem(i).hasSubMenu());
        android.content.pm.ShortcutManager sm = home.getSystemService(android.content.pm.ShortcutManager.class);
        for (android.content.pm.ShortcutInfo si : sm.getDynamicShortcuts()) System.out.println("SHORTCUT " + si.getShortLabel() + " " + si.getIntent());
        System.out.println("DEFAULT " + com.lanmetra.thechurchapp.api.ApiManager.getDefaultAppKey());
    }

    void openRow(MainActivity home, String title)
    {
        DrawerLayout drawer = home.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(Gravity.START);
        runner.runUntil(() -> draw(home) && drawer.isDrawerOpen(Gravity.START));
        ListView list = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.lanmetra.thechurchapp.handlers.table.TableRow && title.equals(((com.lanmetra.thechurchapp.handlers.table.TableRow) item).getName())) {
                list.setSelection(i);
                draw(home);
                list.performItemClick(null, i, 0);
                runner.runUntil(() -> draw(home) && !drawer.isDrawerOpen(Gravity.START));
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void explore3()
    {
        MainActivity home = runner.launch(null);
        System.out.println("NAV " + home.findViewById(com.lanmetra.thechurchapp.s_7NXQJS.R.id.app_menu_button));
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(home);
        home.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        home.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("KEBAB " + menu.getItem(i).getTitle() + " vis=" + menu.getItem(i).isVisible() + " sub=" + menu.getItem(i).hasSubMenu());
        openRow(home, "Riverside Chapel");
        Activity detail = runner.runUntil(() -> runner.current() != home && AppRunner.texts(runner.current()).contains("Ruth Alder"));
        System.out.println("DETAIL " + detail + " " + AppRunner.texts(detail));
    }

    @Test
    public void explore4()
    {
        MainActivity home = runner.launch(null);
        openRow(home, "Open Riverside");
        for (int k = 0; k < 60; k++) {
            runner.runUntil(() -> true);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            System.out.println("SUB " + runner.current() + " " + AppRunner.texts(runner.current()));
            try { Thread.sleep(20); } catch (Exception e) {}
        }
        System.out.println("LOG " + runner.server.log());
    }

    @Test
    public void explore5()
    {
        Activity a = runner.start(new Intent(RuntimeEnvironment.getApplication(), com.lanmetra.thechurchapp.AppUtilityActivity.class));
        System.out.println("UTIL " + AppRunner.texts(a));
        ((android.widget.EditText) a.findViewById(com.lanmetra.thechurchapp.s_7NXQJS.R.id.utility_input)).setText("riverside");
        a.findViewById(com.lanmetra.thechurchapp.s_7NXQJS.R.id.utility_submit).performClick();
        Activity m = runner.runUntil(() -> runner.home() != null);
        System.out.println("UTILHOME " + AppRunner.texts(m) + " " + m.getIntent().getExtras());
    }

    static boolean draw(Activity a)
    {
        View decor = a.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(b));
        return true;
    }
}

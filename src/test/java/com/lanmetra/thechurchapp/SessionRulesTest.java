package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.lanmetra.stubs.AppRunner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job B4's session rules: the launch count the requests carry, and a permission asked for while no screen shows. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest
{
    private AppRunner runner;

    @Before
    public void setUp() throws Exception
    {
        AppRunner.newProcess();
        runner = new AppRunner();
    }

    @Test
    public void eachLaunchIsCountedAndAPermissionAskedWhilePausedIsRequestedOnceAtTheNextStart()
    {
        List<String> counts = new ArrayList<>();
        runner.server.route("/feeds/home.xml", (request, server) -> {
            counts.add(request.headers.get("sap-launch-count"));
            return null;
        });
        MainActivity home = runner.launch(null);
        runner.launch(null);
        assertEquals(2, TheChurchApp.getLaunchCount());
        assertEquals(List.of("1", "2"), counts);

        // Paused, no activity can ask: the request waits for the next start, once.
        runner.controllerOf(home).pause().stop();
        assertFalse(TheChurchApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        ShadowActivity shadow = shadowOf(home);
        assertNull(shadow.getLastRequestedPermission());
        runner.controllerOf(home).restart().start().resume();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        runner.controllerOf(home).pause().stop().restart().start().resume();
        assertEquals(asked, shadow.getLastRequestedPermission());
    }
}

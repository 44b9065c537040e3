/*
 * Covers work the app does away from its visible screens. A 401-refused upload stays in the
 * AsyncDataUploader queue until sign-in. Push messages pass through a broadcast and
 * PushIntentService. An install-referrer broadcast fills TheChurchApp.handlerQueue. A start after
 * a long pause restarts the app. setUp calls AppRunner.newProcess before creating the runner and
 * keeps the Application for sending broadcasts. sapLink and aboutHandler build the same Base64
 * handler links that the deep-link tests use.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;
import com.lanmetra.stubs.AppRunner;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ApplicationInstance;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upload queue, push notifications, the install referrer and the session restart. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest
{
    private AppRunner runner;
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        AppRunner.newProcess();
        runner = new AppRunner();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the URL-safe, unwrapped Base64 of the handler JSON, the form a sap link carries.
     */
    private String sapLink(String handlerJson)
    {
        return Base64.encodeToString(handlerJson.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Reads runner.server.base(), so it is only usable once setUp has built the runner.
     */
    private String aboutHandler()
    {
        return "{\"handler\":\"table\",\"url\":\"" + runner.server.base() + "/feeds/about.xml\"}";
    }

    @Test
    public void anUploadRefusedFor401StaysQueuedSignsInAndIsSentOnTheNextTransmit() throws Exception
    {
        MainActivity home = runner.launch(null);
        // Signed in on an earlier run: only the sap token is kept.
        String sapToken = new JsonParser().parse(runner.auth.signIn("ruth")).getAsJsonObject().get("sap_token").getAsString();
        // With only the sap token set, the first PUT of the new email is refused with 401, which
        // sends the upload through the sign-in path.
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);

        AppRunner.tapMenuRow(home, "Change Email");
        Activity form = runner.start(runner.nextIntent());
        ((TextView) form.findViewById(R.id.editText0)).setText("ruth@psalms.example");
        form.findViewById(R.id.button).performClick();
        // The form finishes once its upload has been handled.
        runner.runUntil(form::isFinishing);

        List<String> log = runner.server.log();
        // indexOf gives -1 for a missing line, so this chain requires, in order, the refused PUT,
        // a successful token POST after it, and an accepted PUT after that.
        int refused = log.indexOf("PUT /auth/user 401");
        assertTrue(log.toString(), refused >= 0 && log.indexOf("POST /auth/token 200") > refused
                && log.indexOf("PUT /auth/user 200") > log.indexOf("POST /auth/token 200"));
        assertEquals("ruth@psalms.example", runner.auth.account("ruth", "email"));
        // The retried upload was removed from the queue once it was sent.
        assertTrue(AsyncDataUploader.getInstance().getQueue().isEmpty());
    }

    @Test
    public void aPushMessagePostsOneNotificationPerCollapseKeyAndItsTapOpensItsHandler() throws Exception
    {
        // A phone with Play services, whose push messaging the app registers with.
        android.content.pm.PackageInfo playServices = new android.content.pm.PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registers the package with the shadow package manager, so the app's lookup finds Play
        // services.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        MainActivity home = runner.launch(null);
        AppRunner.tapMenuRow(home, "Turn On Notifications");
        // Registration runs in the background, so the test waits until the registration has been
        // recorded.
        runner.runUntil(() -> !runner.background.pushRegistrations().isEmpty());
        // The token the app stored under "PushDeviceToken" is the same one it registered.
        assertEquals(TheChurchApp.getPreferences().getString("PushDeviceToken", null),
                runner.background.pushRegistrations().get(0).get("token"));

        // Two messages share the collapse key "service" and one uses "news". The second "service"
        // replaces the first, so two notifications remain.
        for (String key : new String[] { "service", "service", "news" }) {
            // The action, package and category address the app's push receiver. The "actions"
            // extra carries the about handler as a one-element JSON array.
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .addCategory(app.getPackageName()).putExtra("collapse_key", key)
                    .putExtra("message", "Sunday " + key).putExtra("actions", "[" + aboutHandler() + "]");
            app.sendBroadcast(push);
            // Idling runs the receiver on the main looper, then runJobWork runs the service's work
            // for the same intent.
            shadowOf(Looper.getMainLooper()).idle();
            runner.runJobWork(PushIntentService.class, push);
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        // The one service handled all three; the wake lock each message took is let go.
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        // Sending the first notification's PendingIntent opens the handler from its actions.
        shown.get(0).contentIntent.send();
        Activity opened = runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
        // The handler opened as a new screen over a home whose content was already set up.
        assertTrue(home.contentInitialized && opened != home);
    }

    @Test
    public void anInstallReferrerQueuesItsHandlerOnceAndTheStartOpensIt()
    {
        // The referrer's utm_content carries a sap link to the about handler.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=lanmetra&utm_content=" + sapLink(aboutHandler()));
        app.sendBroadcast(referrer);
        // The same referrer is sent twice, and handlerQueue must still hold a single entry.
        app.sendBroadcast(referrer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TheChurchApp.handlerQueue.size());

        // A launch with no Uri must still open the queued handler.
        runner.launch(null);
        runner.runUntil(() -> runner.current() instanceof FragmentHostActivity
                && AppRunner.texts(runner.current()).contains("Our Story"));
    }

    @Test
    public void aStartAfterMoreThanTwelveHoursPausedRestartsTheApp() throws Exception
    {
        MainActivity home = runner.launch(null);
        String session = TheChurchApp.getSessionId();
        // Pausing and stopping home records the pause time that the restart check compares
        // against.
        runner.controllerOf(home).pause().stop();
        // The wall clock (Calendar, which Robolectric's clock doesn't move) stands 13 hours after the pause.
        java.lang.reflect.Field paused = TheChurchApp.class.getDeclaredField("lastPauseTime");
        paused.setAccessible(true);
        // Subtracts 13 h = 13 × 3,600,000 = 46,800,000 ms, which is more than the 43,200,000 ms of
        // twelve hours.
        paused.setLong(null, paused.getLong(null) - 13L * 60 * 60 * 1000);

        // On resume the app sees the gap and starts SplashActivity.
        runner.controllerOf(home).restart().start().resume();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the old activities, and a new session id is issued.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNotEquals(session, TheChurchApp.getSessionId());
    }
}

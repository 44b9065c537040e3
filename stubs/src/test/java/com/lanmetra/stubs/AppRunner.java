package com.lanmetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric as the phone's launcher starts it, against the stand-in API server: launches
 * SplashActivity with the launcher intent and follows the activities the app starts.
 */
public class AppRunner
{
    public final ApiServer server;
    public final AuthRoutes auth;
    public final BackgroundRoutes background;
    public final NotesRoutes notes;
    public final InboxRoutes inbox;
    public final SettingsRoutes settings;
    public final PlayTrackingRoutes playTracking;
    /** The player's service, as the system created it for the app's bindService. */
    public final MediaPlaybackService mediaService;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final Map<Class<?>, android.app.Service> jobServices = new HashMap<>();

    public AppRunner() throws Exception
    {
        // The app's instances outlive a test in this process: the coach marks of an earlier launch are not this one's.
        if (com.lanmetra.util.ApplicationInstance.getInstanceCount() > 0) {
            com.lanmetra.util.ApplicationInstance.getRootInstance().getTriggerManager().loadTriggers("[]");
        }
        server = ApiServer.start();
        auth = AuthRoutes.register(server);
        background = BackgroundRoutes.register(server);
        notes = NotesRoutes.register(server);
        inbox = InboxRoutes.register(server);
        settings = SettingsRoutes.register(server);
        playTracking = PlayTrackingRoutes.register(server);
        CacheRoutes.register(server);
        System.setProperty("api.base_url", server.base());
        System.setProperty("bible.base_url", server.base());
        // The system's part in binding the player's service: it creates the service and hands its binder to the caller.
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, MediaPlaybackService.class);
        mediaService = Robolectric.buildService(MediaPlaybackService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), mediaService.onBind(serviceIntent));
    }

    /** Launches the app, optionally with a tapped deep link, and returns MainActivity once its home is up. */
    public MainActivity launch(Uri data)
    {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        if (data != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(data);
        }
        start(intent);
        runUntil(() -> home() != null);
        return home();
    }

    /** The MainActivity started last, once its home is up; else null. */
    public MainActivity home()
    {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get() instanceof MainActivity) {
                MainActivity main = (MainActivity) started.get(i).get();
                return main.contentInitialized ? main : null;
            }
        }
        return null;
    }

    /** Starts an activity from its intent, as the system would. */
    public Activity start(Intent intent)
    {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The activity started last. */
    public Activity current()
    {
        return started.isEmpty() ? null : started.get(started.size() - 1).get();
    }

    /**
     * Runs the main looper, with time moving on, and starts each activity the app asks for, in the order asked, until
     * the condition holds (or about 20 s of app time and 15 s of real time pass, so that a slow machine's requests get
     * their answers); returns the current activity. An activity the app asks for starts after the task that asked, as on
     * a device, not after the frames of a running animation (a deep link's screen is stale after 3 s of wall time).
     */
    public Activity runUntil(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 15000;
        for (int i = 0; i < 400 || System.currentTimeMillis() < deadline; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // Robolectric hands the asked-for activities back latest first: they are started in the order asked.
            List<Intent> asked = new ArrayList<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                asked.add(0, next);
            }
            if (!asked.isEmpty()) {
                asked.forEach(this::start);
                continue;
            }
            if (condition.getAsBoolean()) {
                return current();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 400 ? 50 : 0));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out; current activity " + current() + "; requests " + server.log());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view that shows the text: its list row, or else its nearest clickable view. */
    public static void tap(Activity activity, String text)
    {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows " + text + " in " + texts(activity));
        }
        click(view);
    }

    private static void click(View view)
    {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AbsListView) {
                AbsListView list = (AbsListView) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (child.isClickable()) {
                child.performClick();
                return;
            }
        }
        view.performClick();
    }

    private static View find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the activity's screen shows, in view order. */
    public static List<String> texts(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void collect(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper once and returns the next activity intent the app asked for, without starting it (a screen
     * of the app or a system one, such as a chooser, ACTION_VIEW or ACTION_DIAL); null when there is none.
     */
    public Intent nextIntent()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns from the current activity once it has finished, as the system does: the one below it is stopped and
     * started again, and the finished one destroyed. Returns the activity below.
     */
    public Activity returnFromFinished()
    {
        ActivityController<? extends Activity> top = started.remove(started.size() - 1);
        if (!top.get().isFinishing()) {
            throw new AssertionError(top.get() + " has not finished");
        }
        ActivityController<? extends Activity> below = started.get(started.size() - 1);
        below.pause().stop();
        top.pause().stop().destroy();
        below.restart().resume();
        return below.get();
    }

    /**
     * As runUntil, drawing the activity's window at each step, as the screen's frames do: slides and scrolls that move on
     * when drawn (drawers, pagers) run to their end.
     */
    public Activity runDrawingUntil(Activity activity, BooleanSupplier condition)
    {
        return runUntil(() -> draw(activity) && condition.getAsBoolean());
    }

    /** The list row (the list's child) that shows the text, or null. */
    public static View row(Activity activity, String text)
    {
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof AbsListView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    /** Opens the activity's side menu and taps its row that shows the text, scrolling the menu to that row. */
    public static void tapMenuRow(Activity activity, String text)
    {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        scrollTo((ListView) activity.findViewById(R.id.drawer_list), text);
        tap(activity, text);
        // The drawer slides closed as frames are drawn, which Robolectric does not do: its scroll is stepped here.
        for (int frame = 0; frame < 100 && drawer.isDrawerVisible(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list, row by row, until a view in it shows the text. */
    public static void scrollTo(ListView list, String text)
    {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (find(list, text) != null) {
                return;
            }
        }
        throw new AssertionError("no row of the list shows " + text);
    }

    /**
     * Presses Back on the current activity. When that finishes it, it pauses, the activity below it (which the system
     * stopped when this one started) restarts and resumes, and the finished one stops and is destroyed. Returns the
     * current activity.
     */
    public Activity back()
    {
        current().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return current().isFinishing() ? returnFromFinished() : current();
    }

    /**
     * Signs in on the web login page the activity's browser shows, as its user would: submits the page's form with the
     * credentials to the page's address, and reports the page the server's answer leads to (its redirect, or the form
     * again) to the WebView's client as finished. Returns that page's address.
     */
    public String submitWebLogin(Activity activity, String username, String password) throws java.io.IOException
    {
        android.webkit.WebView webView = activity.findViewById(R.id.browser_webview);
        // The page the browser was opened on (the WebView's shadow records only the last script it ran).
        String page = ((com.lanmetra.thechurchapp.handlers.browser.BrowserHandler) activity.getIntent()
                .getParcelableExtra(com.lanmetra.thechurchapp.handlers.common.NavigationHandler.KEY_HANDLER_PARCEL))
                .getContentUri().toString();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "username=" + java.net.URLEncoder.encode(username, "UTF-8") + "&password="
                + java.net.URLEncoder.encode(password, "UTF-8");
        connection.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String finished = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : page;
        connection.disconnect();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, finished);
        shadowOf(Looper.getMainLooper()).idle();
        return finished;
    }

    /**
     * Clears what a new process would not hold but Robolectric keeps between tests in the same class loader: the app
     * user and its sap token, the upload queue, the queued handlers, the current activity and the pause time. The preferences are reset by Robolectric.
     */
    public static void newProcess()
    {
        try {
            java.lang.reflect.Field appUser = com.lanmetra.util.ApplicationInstance.class.getDeclaredField("appUser");
            appUser.setAccessible(true);
            appUser.set(null, null);
            java.lang.reflect.Field uploader = com.lanmetra.thechurchapp.api.AsyncDataUploader.class.getDeclaredField("instance");
            uploader.setAccessible(true);
            uploader.set(null, null);
            for (String name : new String[] { "curActivity", "pendingPermission" }) {
                java.lang.reflect.Field field = com.lanmetra.thechurchapp.TheChurchApp.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            java.lang.reflect.Field paused = com.lanmetra.thechurchapp.TheChurchApp.class.getDeclaredField("lastPauseTime");
            paused.setAccessible(true);
            paused.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.lanmetra.thechurchapp.TheChurchApp.handlerQueue.clear();
        com.lanmetra.thechurchapp.auth.AuthManager.lastHandlerJson = null;
    }

    /** The controller of an activity this runner started, to move it through its life cycle as the system would. */
    public ActivityController<? extends Activity> controllerOf(Activity activity)
    {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException(activity + " was not started here");
    }

    /**
     * Runs work a receiver enqueued for a JobIntentService, as the system's job scheduler would: checks that a job for
     * the service is pending, then hands the work intent to the service, created at its first work and kept alive for
     * the next, as while messages come in a row. (Robolectric's JobScheduler keeps the job but not its work.)
     */
    public void runJobWork(Class<? extends android.app.Service> service, Intent work) throws Exception
    {
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        boolean pending = false;
        for (android.app.job.JobInfo job : scheduler.getAllPendingJobs()) {
            pending |= job.getService().getClassName().equals(service.getName());
        }
        if (!pending) {
            throw new AssertionError("no job pending for " + service.getName());
        }
        android.app.Service instance = jobServices.computeIfAbsent(service, created -> Robolectric.buildService(service).create().get());
        java.lang.reflect.Method handle = service.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(instance, work);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the service starts the app asked for (startService, startForegroundService) to the player's service. */
    public void deliverServiceStarts()
    {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MediaPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                mediaService.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Taps the row or view that shows the text in the popup window shown last (a menu or list popup). */
    public static void tapPopup(String text)
    {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = popup == null ? null : find(popup.getContentView(), text);
        if (view == null) {
            throw new AssertionError("no popup shows " + text);
        }
        click(view);
    }

    /**
     * Draws the activity's window once, as a frame on the screen would: views that animate by scrolling (the side
     * menu's drawer) move on at each frame. Returns true, to be used inside runUntil's condition.
     */
    public static boolean draw(Activity activity)
    {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(frame));
        return true;
    }
}

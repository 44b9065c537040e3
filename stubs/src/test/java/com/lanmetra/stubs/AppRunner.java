package com.lanmetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public AppRunner() throws Exception
    {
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
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(serviceIntent.getComponent(), service.onBind(serviceIntent));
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
     * Runs the main looper, with time moving on, and starts each activity the app asks for, until the condition holds
     * (or about 20 s of app time pass); returns the current activity.
     */
    public Activity runUntil(BooleanSupplier condition)
    {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
                continue;
            }
            if (condition.getAsBoolean()) {
                return current();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    private static void collect(View view, List<String> texts)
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

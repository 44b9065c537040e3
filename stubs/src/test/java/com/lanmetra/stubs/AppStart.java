package com.lanmetra.stubs;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric (the phone's stand-in) against the stand-in API server, as the launcher
 * starts it, and prints what each screen shows and the requests the server answered. An optional argument is a data
 * URI for the launch intent, as a tapped deep link. Exits 0 when the home is up.
 */
public class AppStart
{
    public static void main(String[] args)
    {
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("start.uri", args[0]);
        }
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch
    {
        @Test
        public void launch() throws Exception
        {
            AppRunner runner = new AppRunner();
            String uri = System.getProperty("start.uri", "");
            Activity home = runner.launch(uri.isEmpty() ? null : Uri.parse(uri));
            runner.runUntil(() -> hasRows(home.getWindow().getDecorView()));
            if (!uri.isEmpty()) {
                runner.runUntil(() -> runner.current() != home && hasRows(runner.current().getWindow().getDecorView()));
            }
            for (Activity activity : new Activity[] { home, runner.current() }) {
                System.out.println("== " + activity.getClass().getSimpleName());
                AppRunner.texts(activity).forEach(text -> System.out.println("  " + text));
                if (activity == runner.current()) {
                    break;
                }
            }
            System.out.println("== requests answered");
            runner.server.log().forEach(line -> System.out.println("  " + line));
            runner.server.stop();
        }

        /** True once a shown list has rows: the screen's feed is in. */
        private static boolean hasRows(View view)
        {
            if (view instanceof AbsListView && view.isShown()) {
                return ((AbsListView) view).getChildCount() > 0;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (hasRows(((ViewGroup) view).getChildAt(i))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}

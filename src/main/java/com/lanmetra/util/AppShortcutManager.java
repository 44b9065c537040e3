/*
 * Publishes launcher app shortcuts built from a feed, on API 25 (N_MR1) and later. The instance
 * comes from a lazy singleton accessor and uses "app_shortcuts" as its feed cache key. loadData
 * refuses to load on older platforms; once parsing completes, a thread-pool task builds the
 * shortcuts off the main thread. Each NavigationHandler row becomes a shortcut that opens
 * SplashActivity with a VIEW intent. The intent's data URI carries the handler's JSON,
 * Base64-encoded. Each icon is a cached bitmap centred on a drawn circle, and exceptions are
 * logged rather than thrown.
 */
package com.lanmetra.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;

public class AppShortcutManager extends ActionHandler {
    /**
     * Created on the first getInstance call.
     */
    private static AppShortcutManager instance = null;

    /**
     * Filled from the parsed feed through the Gson Expose annotation, and read while building
     * shortcuts.
     */
    @Expose
    private ArrayList<TableRow> items = null;

    public static AppShortcutManager getInstance() {
        if(instance == null) {
            instance = new AppShortcutManager();
        }
        return instance;
    }

    public AppShortcutManager() {
        feedCacheKey = "app_shortcuts";
    }

    private void initializeAppShortcuts() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Resources res = TheChurchApp.getInstance().getResources();
            int shortcutSize = res.getDimensionPixelSize(R.dimen.app_shortcut_size);

            // Create the shortcut icon background.
            Bitmap background = Bitmap.createBitmap(shortcutSize, shortcutSize, Bitmap.Config.ARGB_8888);
            // One background bitmap is drawn once and shared by every shortcut icon.
            Canvas backgroundCanvas = new Canvas(background);
            Paint p = new Paint();
            p.setColor(TheChurchApp.getInstance().getColor(R.color.app_shortcut_background));
            p.setAntiAlias(true);
            int circleSize = res.getDimensionPixelSize(R.dimen.app_shortcut_circle_size);
            Rect r = new Rect(0, 0, shortcutSize, shortcutSize);
            // A filled circle of diameter circleSize is centred in the square; for example, a 48
            // px square and a 40 px circle give radius 20 at (24, 24).
            backgroundCanvas.drawCircle(r.centerX(), r.centerY(), circleSize / 2f, p);

            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            for(TableRow row : items) {
                // Rows with any other handler type are skipped.
                if(row.getHandler() instanceof NavigationHandler) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setComponent(new ComponentName(TheChurchApp.getInstance().getPackageName(), SplashActivity.class.getName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    String url = row.getHandler().toJson();
                    // The JSON is encoded with the URL-safe alphabet so that it can sit in the
                    // path segment of the URI.
                    intent.setData(Uri.parse(String.format("%s://%s/%s", "sap7nxqjs", "sap", new String(Base64.encode(url.getBytes(), Base64.URL_SAFE)))));

                    int iconSize = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.app_shortcut_icon_size);
                    Bitmap iconBmp = LocalCache.getCachedBitmap(row.getOptimalKey(iconSize, 0, null), iconSize);
                    // Centres the icon; a 48 px square and a 24 px icon give the rect (12, 12, 36,
                    // 36).
                    int iconX = (shortcutSize - iconBmp.getWidth()) / 2;
                    int iconY = (shortcutSize - iconBmp.getHeight()) / 2;
                    iconBmp = BitmapUtils.composeIcon(background, iconBmp, new Rect(iconX, iconY, iconX + iconBmp.getWidth(), iconY + iconBmp.getHeight()), ApplicationInstance.getRootInstance().getTintColor());
                    shortcuts.add(
                            new ShortcutInfo.Builder(TheChurchApp.getInstance(), row.sapId)
                                    .setShortLabel(row.getName())
                                    .setIcon(Icon.createWithBitmap(iconBmp))
                                    .setIntent(intent)
                                    .build()
                    );
                }
            }

            ShortcutManager manager = TheChurchApp.getInstance().getSystemService(ShortcutManager.class);
            // setDynamicShortcuts replaces the whole dynamic set, so an empty list removes earlier
            // shortcuts.
            manager.setDynamicShortcuts(shortcuts);
        }
    }

    @Override
    public boolean loadData() {
        // Below N_MR1, false is returned without loading anything.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 ? super.loadData() : false;
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Bitmap loading and composition run on a worker thread. If an exception occurs before
            // setDynamicShortcuts, the existing shortcuts stay as they were.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        initializeAppShortcuts();
                    } catch (Exception e) {
                        Log.e("ActionHandler", "Failed to initialize app shortcuts: " + e.getMessage());
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}

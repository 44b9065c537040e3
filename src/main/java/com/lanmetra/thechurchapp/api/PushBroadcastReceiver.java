package com.lanmetra.thechurchapp.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Handling of a gcm push notification broadcast
 */
public class PushBroadcastReceiver extends BroadcastReceiver {    
    /**
     * Wake lock used while broadcasts are processed
     */
    private static PowerManager.WakeLock wakeLock = null;

    public static void releaseWakeLock() {
        //Release wake lock
        if (wakeLock != null) wakeLock.release();

        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock = null;
        }
    }

    /**
     * Acquire a wake lock
     */
    private static void acquireWakeLock() {
        Context context = TheChurchApp.getAppContext();
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        //Acquire wake lock
        int lockType = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        if (wakeLock == null) wakeLock = pm.newWakeLock(lockType, PushIntentService.class.getName());

        wakeLock.acquire();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Acquire wake lock
        acquireWakeLock();

        // Explicitly specify that PushIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), PushIntentService.class.getName());

        //Start job service work
        PushIntentService.enqueueWork(context, comp, 0, intent);

        //Specify successful result of broadcast intent for ordered mode
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}

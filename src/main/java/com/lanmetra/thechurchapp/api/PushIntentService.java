package com.lanmetra.thechurchapp.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.AppUtil;
import com.lanmetra.thechurchapp.s_7NXQJS.R;

import java.util.Random;
import java.util.Set;

public class PushIntentService extends JobIntentService {
    
    public PushIntentService() {
        super();
        setInterruptIfStopped(true);

        //Release wake lock
        PushBroadcastReceiver.releaseWakeLock();

        Log.d("PushIntentService", "Starting intent service SENDER_ID");
    }
    
    private static void showNotification(Context context, String title, String msg, Bitmap notificationIcon, Bundle extras) {
        int requestCode = 0;
        
        // A message is required for the notification
        if (msg != null) {
            // The "request code" of the intent is derived from the message
            // and its extras.
            requestCode = msg.hashCode();
                        
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            
            Intent intent = new Intent(context, PushActivationReceiver.class);
            
            // Add the message extras (as strings only)
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                	String value = extras.getString(key);
                    requestCode += value.hashCode();
                    intent.putExtra(key, value);
                }
            }
            
            //remove sapNotificationChannel
            AppUtil.removeSapNotificationChannel();

            //Android oreo 8.0 uses notification channelId to handle notifications
            String notificationChannelId = "sapPushNotifications";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel sapNotificationChannel = mNotificationManager.getNotificationChannel(notificationChannelId);
                if (sapNotificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    String name = "Push Notifications";
                    sapNotificationChannel = new NotificationChannel(notificationChannelId, name, importance);
                    mNotificationManager.createNotificationChannel(sapNotificationChannel);
                }
            }

            PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
           
            Notification notification = new NotificationCompat.Builder(context, notificationChannelId)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setContentText(msg)
            .setContentTitle(title)
            .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AppUtil.getNotificationIconResId() : R.mipmap.icon)
            .setLargeIcon(notificationIcon)
            .setSound(soundUri)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg).setBigContentTitle(title))
            .setTicker(msg)
            .setWhen(System.currentTimeMillis())
            .build();

            
            Random random = new Random();
            
            // Build the notification and issues it with notification manager.
            mNotificationManager.notify(random.nextInt(), notification);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();

        // Determine the message data type (gcm for Google Cloud Messaging)
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            SharedPreferences sharedPrefs = TheChurchApp.getPreferences();

            String prevCollapseKey = sharedPrefs.getString("prevPushCollapseKey", null);
            String collapseKey = intent.getStringExtra("collapse_key");
            
            // Skip a repeated message with the same collapse key
            if (collapseKey == null || collapseKey.equals(prevCollapseKey) == false ||
                    collapseKey.equals("do_not_collapse")) {
                // Remember the collapse key of this message
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("prevPushCollapseKey", collapseKey);
                editor.commit();
                
                // Try to get the message using a few standard keys (either "msg"
                // or "message" or "default")
                String msg = intent.getStringExtra("msg");
                if (msg == null) msg = intent.getStringExtra("message");
                if (msg == null) msg = intent.getStringExtra("default");
                
                // Same for the title (looks for "title" or app name)
                String title = intent.getStringExtra("title");
                if (title == null) title = this.getString(R.string.app_name);
                                
                // Optional icon URL; the notification is shown without a large icon
                String iconUrl = intent.getStringExtra("icon_url");
                
                
                // Create a new bundle of the inputted extras
                Bundle actionExtras = new Bundle();
                
                // Add the action string (JSON) if included
                if (intent.hasExtra("actions")) {
                    actionExtras.putString("actions", intent.getStringExtra("actions"));
                }

                // If the bundle is empty, set to null (ie if this call didn't
                // specify actions)
                if (actionExtras.isEmpty()) actionExtras = null;
                
                // Show the notification
                showNotification(this, title, msg, null, actionExtras);
            }
        }

        // Release the wake lock the receiver took for this message, also when this instance
        // handles more than one
        PushBroadcastReceiver.releaseWakeLock();
    }
}

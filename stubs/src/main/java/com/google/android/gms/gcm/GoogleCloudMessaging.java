/*
 * Stand-in for Play services' GoogleCloudMessaging (play-services-gcm, not served): a registration
 * token per app install and sender, kept in the app's preferences, and the type of a received
 * message intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The registration token for the sender; the same one until the app's data is cleared. */
    public synchronized String register(String senderId) {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString(senderId, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(senderId, token).apply();
        }
        return token;
    }

    /** The intent's "message_type" extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}

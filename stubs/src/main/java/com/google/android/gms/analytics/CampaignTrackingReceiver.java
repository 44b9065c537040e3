/*
 * Stand-in for Google Analytics' CampaignTrackingReceiver (play-services-analytics; no analytics
 * service on this host): receives the install referrer and records nothing.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

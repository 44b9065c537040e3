package com.lanmetra.thechurchapp;

/**
 * Hosts a sub app, an app instance opened from inside the root app. It behaves as MainActivity;
 * MainActivity.launch picks this class for instances that are sub apps.
 */
public class SubAppMainActivity extends MainActivity {
}

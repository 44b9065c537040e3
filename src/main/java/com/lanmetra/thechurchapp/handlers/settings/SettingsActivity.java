package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the settings list the way FragmentHostActivity hosts any handler fragment. Its theme has
 * no action bar, because SettingsFragment installs the collapsing toolbar of its own layout as the
 * support action bar.
 */
public class SettingsActivity extends FragmentHostActivity {
}

package com.lanmetra.thechurchapp.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A header binding binds its layout, and a changed variable or observed field shows in its views. */
@RunWith(RobolectricTestRunner.class)
public class SettingsIconHeaderBindingTest
{
    @Test
    public void bindsItsLayoutAndShowsChanges()
    {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        SettingsIconHeaderBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.settings_icon_header, parent, true);
        assertSame(parent.findViewById(R.id.header_icon), binding.headerIcon);

        HeaderItem item = new HeaderItem();
        item.title = "Notifications";
        item.subtitle = "Choose what you hear about";
        binding.setVariable(4, item);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notifications", binding.titleText.getText().toString());
        assertEquals("Choose what you hear about", binding.subtitleText.getText().toString());

        // An observed field change rebinds only what depends on it.
        item.title = "Alerts";
        item.subtitle = "Changed too";
        item.notifyPropertyChanged(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alerts", binding.titleText.getText().toString());
        assertEquals("Choose what you hear about", binding.subtitleText.getText().toString());
    }
}

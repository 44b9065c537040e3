package com.lanmetra.thechurchapp.header;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.lanmetra.thechurchapp.AppResources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A header/ binding binds the merge layout it is mapped to, and rebinds on the main thread when asked. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewsBindingTest
{
    @Test
    public void bindsItsLayoutAndRebindsOnTheNextTurn()
    {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        ViewDataBinding inflated = DataBindingUtil.inflate(inflater, R.layout.media_album_view, parent, true);

        ImageViewsBinding binding = (ImageViewsBinding) inflated;
        assertSame(parent.findViewById(R.id.artwork), binding.imageView);
        assertSame(parent.findViewById(R.id.background_view_tintable), binding.topView);
        assertSame(parent.findViewById(R.id.download_indicator), binding.bottomView);
        assertNull(binding.imageView.getTag());
        assertNull(binding.bottomView.getTag());

        assertTrue(binding.hasPendingBindings());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.hasPendingBindings());

        binding.markDirty();
        assertTrue(binding.hasPendingBindings());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.hasPendingBindings());
    }
}

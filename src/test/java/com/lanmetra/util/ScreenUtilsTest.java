package com.lanmetra.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job S2: a phone runs the app, a tablet (smallest width 600 dp and up) gets the "phone only" path. */
@RunWith(RobolectricTestRunner.class)
public class ScreenUtilsTest {

	@Test
	public void defaultPhoneIsNotATablet() {
		assertFalse(ScreenUtils.isTablet());
		assertFalse(ScreenUtils.isTablet(RuntimeEnvironment.getApplication()));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void smallestWidth600IsATablet() {
		assertTrue(ScreenUtils.isTablet());
		assertTrue(ScreenUtils.isTablet(RuntimeEnvironment.getApplication()));
	}
}

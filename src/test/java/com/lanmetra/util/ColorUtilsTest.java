/*
 * Checks ColorUtils' colour rules with fixed inputs: parsing hex text into ARGB integers, the
 * contrast and similarity tests that decide fallbacks, and turning any theme string into an opaque
 * colour.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Theme colours: unparsable hex gives 0, contrast decides fallbacks (prompt button, media tint), readable text is opaque. */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

	@Test
	public void parseColorGivesZeroForBadInput() {
		assertEquals(0xFF112233, ColorUtils.parseColor("#112233"));
		// Eight digits are read as ARGB, so the 0x80 alpha is kept; a leading '#' is optional.
		assertEquals(0x80112233, ColorUtils.parseColor("80112233"));
		assertEquals(0, ColorUtils.parseColor(null));
		// Too few digits and an unfilled placeholder both give 0, the same result as null.
		assertEquals(0, ColorUtils.parseColor("#12"));
		assertEquals(0, ColorUtils.parseColor("{{colors:brand}}"));
	}

	@Test
	public void contrastSeparatesDistinctFromSimilarColours() {
		assertTrue(ColorUtils.hasContrast(Color.BLACK, Color.WHITE));
		// Dark grey still contrasts with white; pale yellow does not.
		assertTrue(ColorUtils.hasContrast(ColorUtils.parseColor("#323233"), Color.WHITE));
		assertFalse(ColorUtils.hasContrast(ColorUtils.parseColor("#FFFF66"), Color.WHITE));
		assertFalse(ColorUtils.isDistinctColor(ColorUtils.parseColor("#F0F0F0"), Color.WHITE));
		// The same near-black counts as similar to black but not to white.
		assertTrue(ColorUtils.areSimilar(ColorUtils.parseColor("#141414"), Color.BLACK));
		assertFalse(ColorUtils.areSimilar(ColorUtils.parseColor("#141414"), Color.WHITE));
	}

	@Test
	public void readableColourIsOpaqueAndNeverNothing() {
		assertEquals(0xFF336699, ColorUtils.getReadableColor("#336699"));
		// The 0x20 alpha is replaced by 0xFF while the RGB part is kept.
		assertEquals(0xFF336699, ColorUtils.getReadableColor("#20336699"));
		// Unparsable text falls back to black instead of 0.
		assertEquals(Color.BLACK, ColorUtils.getReadableColor("not a colour"));
		// A factor of 0.5 gives alpha 0x80 over the same RGB.
		assertEquals(0x80FFFFFF, ColorUtils.withAlpha(Color.WHITE, 0.5f));
	}
}

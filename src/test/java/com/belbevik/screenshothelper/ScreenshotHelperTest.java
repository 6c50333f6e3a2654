/*
 * Calls the private transRect through reflection. transRect turns a shot region into the region
 * asked of the capture program, here on a 480 by 800 display set to each rotation.
 */
package com.belbevik.screenshothelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.Display;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotHelperTest {
	/** The region that getScreenData asks the capture program for. */
	private static Rect captureRegion(Rect shot, int rotation) throws Exception {
		Display display = ShadowDisplay.getDefaultDisplay();
		shadowOf(display).setRotation(rotation);
		shadowOf(display).setWidth(480);
		shadowOf(display).setHeight(800);
		Method transRect = ScreenshotHelper.class.getDeclaredMethod("transRect", Rect.class, Display.class);
		transRect.setAccessible(true);
		return (Rect) transRect.invoke(null, shot, display);
	}

	@Test
	public void regionIsClampedAndMappedForRotation() throws Exception {
		// Bounds are inclusive: corners out of range clamp to 0 and to 479 and 799.
		assertEquals(new Rect(0, 0, 479, 799), captureRegion(new Rect(-5, -1, 1000, 2000), Surface.ROTATION_0));
		// At rotation 90 the new x is 799 minus y and the new y is x, so rows 0 to 19 become 780
		// to 799. At 180 both axes flip, and at 270 the new x is y and the new y is 479 minus x.
		assertEquals(new Rect(780, 0, 799, 9), captureRegion(new Rect(0, 0, 9, 19), Surface.ROTATION_90));
		assertEquals(new Rect(470, 780, 479, 799), captureRegion(new Rect(0, 0, 9, 19), Surface.ROTATION_180));
		assertEquals(new Rect(0, 470, 19, 479), captureRegion(new Rect(0, 0, 9, 19), Surface.ROTATION_270));
	}
}

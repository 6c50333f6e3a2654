package com.belbevik.ascreenshot;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void smoke() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		assertEquals("5 secs", ((TextView) a.findViewById(R.id.delay_time_display)).getText().toString());
	}
}

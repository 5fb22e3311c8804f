/*
 * Milliseconds are cut down to whole seconds (5999 gives 0:05), hours appear only past 59 minutes,
 * and a negative value gives 0:00.
 */
package com.BelvoBex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMinutesHoursAndUnknown() {
		assertEquals("0:05", TimeFormatter.format(5999));
		assertEquals("12:34", TimeFormatter.format((12 * 60 + 34) * 1000L));
		assertEquals("1:02:03", TimeFormatter.format((3600 + 2 * 60 + 3) * 1000L));
		assertEquals("0:00", TimeFormatter.format(-1));
	}
}

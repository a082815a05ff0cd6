/*
 * Stand-in for the analytics client's value formatting.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.Locale;

public final class MCUAnalyticsUtils {

	private MCUAnalyticsUtils() {
	}

	/**
	 * @return the value as analytics records it, e.g. "mcu defined" for MCU_DEFINED
	 */
	public static String format(String value) {
		return value.toLowerCase(Locale.ROOT).replace('_', ' ');
	}
}

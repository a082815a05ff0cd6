/*
 * Stand-in for the analytics client: it sends nothing anywhere; sendAnalyticsData logs what it would
 * have sent to the Eclipse log.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public final class MCUAnalytics {

	private static final List<String> PENDING = new ArrayList<>();

	private MCUAnalytics() {
	}

	public static synchronized void registerEvent(Object context, String event) {
		PENDING.add("event=" + event); //$NON-NLS-1$
	}

	public static synchronized void registerData(Object context, String key, String value) {
		PENDING.add(key + '=' + value);
	}

	public static synchronized void sendAnalyticsData() {
		Platform.getLog(MCUAnalytics.class).info("Analytics not sent: " + String.join(", ", PENDING)); //$NON-NLS-1$ //$NON-NLS-2$
		PENDING.clear();
	}
}

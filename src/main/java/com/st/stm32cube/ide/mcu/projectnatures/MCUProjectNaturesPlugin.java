package com.st.stm32cube.ide.mcu.projectnatures;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The MCU project natures; its bundle holds the IDE's project icon.
 */
public final class MCUProjectNaturesPlugin {

	private static final MCUProjectNaturesPlugin INSTANCE = new MCUProjectNaturesPlugin();

	private MCUProjectNaturesPlugin() {
	}

	public static MCUProjectNaturesPlugin getDefault() {
		return INSTANCE;
	}

	public Bundle getBundle() {
		// The bundle is looked up on each call. FrameworkUtil gives null when the class was not
		// loaded by an OSGi bundle.
		return FrameworkUtil.getBundle(MCUProjectNaturesPlugin.class);
	}
}

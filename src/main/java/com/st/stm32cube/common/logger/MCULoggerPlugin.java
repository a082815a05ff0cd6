/*
 * Turns a severity, a plug-in id, a message and an optional throwable into an Eclipse Status, and
 * writes it to the platform log of this class's bundle. Every public method goes through the one
 * private log method.
 */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Writes the messages of the MCU plug-ins to the Eclipse log, under the plug-in id each caller gives.
 */
public final class MCULoggerPlugin {

	private MCULoggerPlugin() {
		// static methods only
	}

	public static void logInfoMessage(String pluginId, String message) {
		log(IStatus.INFO, pluginId, message, null);
	}

	public static void logWarningMessage(String pluginId, String message) {
		log(IStatus.WARNING, pluginId, message, null);
	}

	public static void logErrorMessage(String pluginId, String message) {
		log(IStatus.ERROR, pluginId, message, null);
	}

	/**
	 * The throwable's own message becomes the status text. It may be null when the throwable
	 * carries none.
	 */
	public static void logException(String pluginId, Throwable e) {
		log(IStatus.ERROR, pluginId, e.getMessage(), e);
	}

	public static void logException(String pluginId, Throwable e, String message) {
		log(IStatus.ERROR, pluginId, message, e);
	}

	private static void log(int severity, String pluginId, String message, Throwable e) {
		Platform.getLog(MCULoggerPlugin.class).log(new Status(severity, pluginId, message, e));
	}
}

package com.st.stm32cube.ide.common.utils;

import org.eclipse.swt.widgets.Display;

/**
 * Runs code on the UI thread.
 */
public final class ThreadHelper {

	private ThreadHelper() {
		// static methods only
	}

	/**
	 * Runs the code on the UI thread later, without waiting for it.
	 */
	public static void runInUiThreadAsync(Runnable runnable) {
		// Display.getDefault creates a display when none exists yet.
		Display.getDefault().asyncExec(runnable);
	}
}

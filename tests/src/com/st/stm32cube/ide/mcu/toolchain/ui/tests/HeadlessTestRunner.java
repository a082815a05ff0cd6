package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Runs the tests that need a run with no workbench.
 */
public class HeadlessTestRunner implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		// Returns exit code 1 when any test fails, so the launching process sees the result.
		return TestResults.run(HeadlessTest.class) ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
		// the tests end by themselves
	}
}

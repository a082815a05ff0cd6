package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs test classes with JUnit and prints each failure and the closing count line.
 */
final class TestResults {

	private TestResults() {
	}

	/**
	 * @return whether every test passed
	 */
	static boolean run(Class<?>... classes) {
		// All classes run in one go, and a failure in one does not stop the others.
		Result result = JUnitCore.runClasses(classes);
		for (Failure failure : result.getFailures()) {
			System.out.println("FAILED " + failure.getTestHeader()); //$NON-NLS-1$
			System.out.println(failure.getTrace());
		}
		// Passed is runs minus failures, and ignored tests are in neither count; for example, 10
		// run with 2 failed prints "8 passed, 2 failed".
		System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " //$NON-NLS-1$
				+ result.getFailureCount() + " failed"); //$NON-NLS-1$
		return result.wasSuccessful();
	}
}

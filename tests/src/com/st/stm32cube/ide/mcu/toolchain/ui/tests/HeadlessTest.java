/*
 * Checks the project check as it runs with no workbench. The test builds a project whose
 * configurations use a toolchain marked missing and runs ToolChainHelper.validateProject on it
 * while capturing the error stream. The check must fail and print a two-line report for the needed
 * configurations, and it must stay silent and pass when the invalid configuration is not among
 * those the build needs.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.junit.Test;

/**
 * The project check in a run with no workbench: the report on the console.
 */
public class HeadlessTest {

	/**
	 * Swaps System.err for an in-memory stream for the length of the check and puts the real
	 * stream back in finally, even if the check throws. The boolean comes back through result[0]
	 * because the method already returns the printed text.
	 */
	private static String report(List<IConfiguration> required, boolean[] result, IProject project) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			result[0] = ToolChainHelper.validateProject(project, required, true, true);
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	public void invalidRequiredConfigurationsArePrintedAndStopTheBuild() throws Exception {
		IProject project = TestProjects.create("headless", ToolChain.MCU_GCC, false, TestProjects.MISSING, //$NON-NLS-1$
				WorkspaceConfiguredToolChainInfo.ID);
		List<IConfiguration> configs = TestProjects.configs(project);
		boolean[] result = new boolean[1];
		String printed = report(configs, result, project);
		// Echoes the captured report to standard output so it shows in the log of the headless
		// run.
		System.out.print(printed);
		assertFalse(result[0]);
		assertEquals(List.of("Build stopped: these build configurations use a toolchain that is not installed.", //$NON-NLS-1$
				"Project headless, configuration Debug"), printed.lines().collect(java.util.stream.Collectors.toList())); //$NON-NLS-1$

		// an invalid configuration the build does not need is not reported
		assertEquals("", report(configs.subList(1, 2), result, project)); //$NON-NLS-1$
		assertTrue(result[0]);
		TestProjects.deleteAll();
	}
}

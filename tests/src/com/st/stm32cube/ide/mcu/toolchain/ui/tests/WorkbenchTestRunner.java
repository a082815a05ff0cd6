package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the workbench tests on the UI thread once the workbench is up, then closes the workbench.
 */
public class WorkbenchTestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// earlyStartup runs off the UI thread, so the tests are posted to the display.
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			try {
				TestResults.run(PluginTest.class, ToolChainRegistryTest.class, LocalToolChainWizardPageTest.class,
						ToolchainManagerPageTest.class, ProjectChecksTest.class, McuSelectorTest.class,
						NewProjectTargetTest.class, ToolSettingsTabTest.class);
			} finally {
				// Closes even when a test throws, so the run always ends.
				PlatformUI.getWorkbench().close();
			}
		});
	}
}

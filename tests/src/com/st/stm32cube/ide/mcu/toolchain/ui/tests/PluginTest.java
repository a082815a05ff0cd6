/*
 * Checks inside a running workbench that the toolchain UI bundle has reached the ACTIVE state and
 * that its toolchain manager page is registered under the IDE preference node.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginTest {

	@Test
	public void pluginIsActiveAndToolchainManagerPageIsRegistered() {
		assertEquals(Bundle.ACTIVE, Platform.getBundle("com.st.stm32cube.ide.mcu.toolchain.ui").getState()); //$NON-NLS-1$
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager().find(
				"com.st.stm32cube.ide.preferences/com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage")); //$NON-NLS-1$
	}
}

package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.ui.preferences.ToolchainUiProvider;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the toolchain UI plug-in; it makes the toolchain registry report invalid
 * configurations through {@link ToolchainUiProvider}.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator sPlugin;

	public static Activator getDefault() {
		return sPlugin;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		sPlugin = this;
		// Each start sets a new provider on the registry singleton; stop leaves it there.
		ToolChainRegistry.getInstance().setUiProvider(new ToolchainUiProvider());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the bundle stops, so getDefault() gives null from here on.
		sPlugin = null;
		super.stop(context);
	}
}

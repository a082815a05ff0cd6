package com.st.stm32cube.ide.mcu.externaltools;

import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.Platform;

/**
 * Finds the external tools of toolchains.
 */
public final class MCUExternalToolsPlugin {

	private MCUExternalToolsPlugin() {
		// static methods only
	}

	/**
	 * @return the compiler of the toolchain, provided by the bundle named by the toolchain's id, or
	 *         null when no such bundle is installed
	 */
	public static IMCUExternalTool getCompilerTool(String toolchainId)
			throws IOException, URISyntaxException, InterruptedException {
		// The tool is a lambda whose bundle id is the toolchain id. A missing bundle gives null,
		// not an exception.
		return Platform.getBundle(toolchainId) != null ? () -> toolchainId : null;
	}
}

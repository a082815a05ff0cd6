package com.st.stm32cube.ide.mcu.toolchain;

import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

/**
 * Reports build configurations whose toolchain is not installed, to the user or to the console.
 */
public abstract class UiProvider {

	/**
	 * @param invalidConfs
	 *            the invalid configurations of each project
	 * @param requiredConfigs
	 *            the configurations the build or launch needs now
	 * @param waitResolution
	 *            whether to wait for the user to resolve them
	 * @return whether the build or launch may go on
	 */
	public abstract boolean reportInvalidConfigurations(Map<IProject, List<IConfiguration>> invalidConfs,
			List<IConfiguration> requiredConfigs, boolean waitResolution);
}

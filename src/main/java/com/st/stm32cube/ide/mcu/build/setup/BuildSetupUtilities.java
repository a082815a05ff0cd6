package com.st.stm32cube.ide.mcu.build.setup;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Changes the build settings of configurations.
 */
public final class BuildSetupUtilities {

	private BuildSetupUtilities() {
		// static methods only
	}

	/**
	 * Makes the configuration use the toolchain; the caller saves the project's build settings.
	 *
	 * @throws CoreException
	 *             when the configuration has no toolchain option
	 */
	public static void setToolchain(IConfiguration cfg, IToolChainInfo info) throws CoreException {
		IToolChain toolChain = cfg.getToolChain();
		// The option is found by its super-class id, so an option inherited from a parent tool
		// chain is found too.
		IOption option = toolChain.getOptionBySuperClassId(ToolChainHelper.TOOLCHAIN_OPTION_ID);
		if (option == null) {
			throw new CoreException(Status.error("No toolchain option in configuration " + cfg.getName())); //$NON-NLS-1$
		}
		// The stored value is the full qualified id, which ToolChainHelper.getToolChainId reads
		// back from this same option.
		ManagedBuildManager.setOption(cfg, toolChain, option, info.getFullQualifiedId());
	}
}

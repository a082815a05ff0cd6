package com.st.stm32cube.ide.mcu.toolchain;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Reads the toolchain of build configurations and checks that it is installed.
 */
public abstract class ToolChainHelper {

	/** The option of a configuration that holds its toolchain id */
	public static final String TOOLCHAIN_OPTION_ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain"; //$NON-NLS-1$
	/** The option that held the toolchain id before the one above */
	public static final String LEGACY_TOOLCHAIN_OPTION_ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.legacy"; //$NON-NLS-1$
	/** The MCU GCC tool chain, which the configurations checked here extend */
	public static final String MCU_GCC_TOOLCHAIN_ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe"; //$NON-NLS-1$
	/** The problem marker of a project with a configuration whose toolchain is not installed */
	public static final String INVALID_TOOLCHAIN_MARKER = "com.st.stm32cube.ide.mcu.toolchain.invalidToolchainMarker"; //$NON-NLS-1$

	/**
	 * The same id as ToolChainRegistry, so the messages of both go under one plug-in.
	 */
	private static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.toolchain.ui"; //$NON-NLS-1$

	/**
	 * @return the toolchain id the configuration names: its toolchain option, or the legacy option
	 *         when that one is set and the toolchain option is not
	 * @throws BuildException
	 *             when the configuration has no toolchain option
	 */
	public static String getToolChainId(IConfiguration cfg) throws BuildException {
		IToolChain toolChain = cfg.getToolChain();
		// The option is found by its super-class id, so an option inherited from a parent tool
		// chain is found too.
		IOption option = toolChain.getOptionBySuperClassId(TOOLCHAIN_OPTION_ID);
		if (option == null) {
			throw new BuildException("No toolchain option in configuration " + cfg.getName()); //$NON-NLS-1$
		}
		// The legacy value wins only when the toolchain option is inherited and the legacy option
		// is set on this tool chain. A toolchain option set here always wins.
		if (option.getParent() != toolChain && isLegacyToolChainOptionSet(cfg)) {
			option = toolChain.getOptionBySuperClassId(LEGACY_TOOLCHAIN_OPTION_ID);
		}
		return option.getStringValue();
	}

	/**
	 * @return whether the legacy toolchain option is set on the configuration's tool chain
	 */
	public static boolean isLegacyToolChainOptionSet(IConfiguration cfg) {
		IOption option = cfg.getToolChain().getOptionBySuperClassId(LEGACY_TOOLCHAIN_OPTION_ID);
		// Set means the option belongs to this tool chain itself, not inherited from a
		// super-class.
		return option != null && option.getParent() == cfg.getToolChain();
	}

	/**
	 * @return the toolchain the configuration names, the workspace default for the workspace value;
	 *         for a toolchain that is not installed, the workspace default too, whose build option
	 *         ids are those of every toolchain, so that its settings can still be shown and changed
	 * @throws BuildException
	 *             when the configuration names none
	 */
	public static IToolChainInfo getToolChainInfo(IConfiguration cfg) throws BuildException {
		return ToolChainRegistry.getInstance().getToolChainInfo(getToolChainId(cfg))
				.orElse(WorkspaceConfiguredToolChainInfo.getInstance());
	}

	/**
	 * @return whether the configuration's tool chain is the MCU GCC tool chain
	 */
	public static boolean isArmBareToolchainIntegration(IConfiguration cfg) {
		// The walk goes up the super-classes, so a tool chain derived from the MCU GCC tool chain
		// also counts.
		for (IToolChain toolChain = cfg.getToolChain(); toolChain != null; toolChain = toolChain.getSuperClass()) {
			if (MCU_GCC_TOOLCHAIN_ID.equals(toolChain.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the registry knows the toolchain the configuration names
	 */
	public static boolean isValidToolchain(IConfiguration cfg) throws BuildException {
		return ToolChainRegistry.getInstance().getToolChainInfo(getToolChainId(cfg)).isPresent();
	}

	/**
	 * Checks every open project, as a build of the active configurations would.
	 *
	 * @return whether the projects may build
	 */
	public static boolean validateAllProjects(boolean showResolutionDialog, boolean waitResolution) {
		Map<IProject, List<IConfiguration>> invalidConfs = new LinkedHashMap<>();
		List<IConfiguration> requiredConfigs = new ArrayList<>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Closed projects and projects without a C/C++ description are skipped, and any marker
			// they already have stays.
			ICProjectDescription desc = project.isOpen() ? CoreModel.getDefault().getProjectDescription(project, false)
					: null;
			if (desc != null) {
				// Only the active configuration is required, yet checkProject checks and marks
				// every configuration.
				requiredConfigs.add(ManagedBuildManager.getConfigurationForDescription(desc.getActiveConfiguration()));
				checkProject(project, invalidConfs);
			}
		}
		return report(invalidConfs, requiredConfigs, showResolutionDialog, waitResolution);
	}

	/**
	 * Checks the configurations of a project.
	 *
	 * @param configs
	 *            the configurations the build or launch needs
	 * @return whether the project may build or launch
	 */
	public static boolean validateProject(IProject project, List<IConfiguration> configs, boolean showResolutionDialog,
			boolean waitResolution) {
		Map<IProject, List<IConfiguration>> invalidConfs = new LinkedHashMap<>();
		checkProject(project, invalidConfs);
		return report(invalidConfs, configs, showResolutionDialog, waitResolution);
	}

	/**
	 * Adds the project's MCU configurations whose toolchain is not installed to the map, and puts the
	 * invalid toolchain marker on the project when it has some, or deletes it.
	 */
	private static void checkProject(IProject project, Map<IProject, List<IConfiguration>> invalidConfs) {
		List<IConfiguration> invalid = new ArrayList<>();
		for (IConfiguration cfg : ProjectHelper.getConfigFromProject(project)) {
			try {
				// Configurations of other tool chains are never invalid, since the registry is
				// asked only about MCU ones.
				if (isArmBareToolchainIntegration(cfg) && !isValidToolchain(cfg)) {
					invalid.add(cfg);
				}
			} catch (BuildException e) {
				// A configuration whose toolchain id cannot be read counts as not installed.
				invalid.add(cfg);
			}
		}
		try {
			// The markers are read first, so that an existing marker can be reused rather than
			// duplicated.
			IMarker[] markers = project.findMarkers(INVALID_TOOLCHAIN_MARKER, false, IResource.DEPTH_ZERO);
			if (invalid.isEmpty()) {
				project.deleteMarkers(INVALID_TOOLCHAIN_MARKER, false, IResource.DEPTH_ZERO);
			} else {
				// An existing marker is kept, so that a quick fix running on it can still delete it.
				invalidConfs.put(project, invalid);
				// Only the first existing marker is updated; any others stay as they are.
				IMarker marker = markers.length > 0 ? markers[0] : project.createMarker(INVALID_TOOLCHAIN_MARKER);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				// For example, invalid configurations Debug and Release give "...: Debug,
				// Release".
				marker.setAttribute(IMarker.MESSAGE, "Toolchain not installed for the build configurations: "
						+ invalid.stream().map(IConfiguration::getName).collect(Collectors.joining(", "))); //$NON-NLS-1$
			}
		} catch (CoreException e) {
			// If findMarkers fails, the project is not in the map. A failure after the put leaves
			// it there to be reported.
			MCULoggerPlugin.logException(PLUGIN_ID, e);
		}
	}

	/**
	 * Hands the invalid configurations to the registry's UI provider when a resolution is asked for.
	 */
	private static boolean report(Map<IProject, List<IConfiguration>> invalidConfs, List<IConfiguration> requiredConfigs,
			boolean showResolutionDialog, boolean waitResolution) {
		// With nothing invalid, or no dialog asked for, the build may go on.
		if (invalidConfs.isEmpty() || !showResolutionDialog) {
			return true;
		}
		// This relies on setUiProvider having been called before.
		return ToolChainRegistry.getInstance().getUiProvider().reportInvalidConfigurations(invalidConfs,
				requiredConfigs, waitResolution);
	}
}

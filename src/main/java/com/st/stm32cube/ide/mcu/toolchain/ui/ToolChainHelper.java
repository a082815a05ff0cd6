package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public abstract class ToolChainHelper extends com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper {

	/**
	 * Check if the build configuration used for the launch is using a supported
	 * toolchain.
	 * 
	 * @param configuration
	 *            the launch configuration.
	 * @param showResolutionDialog
	 *            whether to show an interactive resolution dialog.
	 * @param waitResolution
	 *            if a resolution dialog is displayed, whether to wait the dialog
	 *            action.
	 * @return {@code true} if launch is valid, {@code false} otherwise.
	 */
	public static boolean validateDebugLaunch(ILaunchConfiguration configuration, boolean showResolutionDialog,
			boolean waitResolution) {
		try {
			// A project description is requested read-only (false). Without one, or without a C
			// project, the launch is not blocked.
			ICProject cProject = CDebugUtils.getCProject(configuration);
			if (cProject == null) {
				return true;
			}
			IProject project = cProject.getProject();
			ICProjectDescription pDesc = CoreModel.getDefault().getProjectDescription(project, false);
			if (pDesc == null) {
				return true;
			}
			String buildConfigID = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", ""); //$NON-NLS-1$ //$NON-NLS-2$
			ICConfigurationDescription cDesc = null;
			// An empty build configuration ID falls back to the project's active configuration. So
			// does an ID that no longer resolves.
			if (!buildConfigID.isEmpty()) {
				cDesc = pDesc.getConfigurationById(buildConfigID);
			}
			if (cDesc == null) {
				cDesc = pDesc.getActiveConfiguration();
			}
			// Configurations that cannot be resolved are logged and allowed through rather than
			// failing the launch.
			if (cDesc == null) {
				MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.toolchain.ui", //$NON-NLS-1$
						"No ICConfigurationDescription reachable from this launch configuration"); //$NON-NLS-1$
				return true;
			}
			IConfiguration cfg = ManagedBuildManager.getConfigurationForDescription(cDesc);
			if (cfg == null) {
				MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.toolchain.ui", //$NON-NLS-1$
						"No ICConfiguration reachable from this launch configuration"); //$NON-NLS-1$
				return true;
			}
			if (isArmBareToolchainIntegration(cfg)) {
				// An invalid toolchain still passes if no dialog is requested.
				if (!isValidToolchain(cfg) && showResolutionDialog) {
					// Simulate a global build check with this configuration only
					Map<IProject, List<IConfiguration>> invalidConfs = new HashMap<>();
					invalidConfs.put(project, Arrays.asList(cfg));
					return ToolChainRegistry.getInstance().getUiProvider().reportInvalidConfigurations(invalidConfs,
							Arrays.asList(cfg), waitResolution);
				}
				return true;
			} else {
				// The error is shown asynchronously on the UI thread so this method may be called
				// from a non-UI thread. The false result is returned without waiting for the
				// dialog.
				ThreadHelper.runInUiThreadAsync(() -> MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Launch Error", //$NON-NLS-1$
						"This launch configuration requires the selected build configuration to use the MCU ARM GCC toolchain.")); //$NON-NLS-1$
				return false;
			}
		} catch (CoreException | BuildException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
		}
		return true;
	}
}

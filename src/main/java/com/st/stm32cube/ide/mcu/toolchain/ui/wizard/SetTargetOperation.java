/*
 * Applies the target chosen on the wizard page to a newly created managed-build project. It reads
 * the project name and the selected MCU, CPU and Core from the page properties that
 * SetTargetWizardPage stores under its PAGE_ID. It then writes each non-null selection into the
 * matching toolchain option of every build configuration and saves the build info. When an MCU was
 * chosen, it also sends a project-creation analytics event.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.wizard;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalyticsUtils;
import com.st.stm32cube.ide.mcu.ide.ui.wizard.MCUProjectCreationWizardProjectOptionsGroupComposite;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * This operation will be executed at the end of the wizard.
 * This operation will set and save, to .cproject file, the  MCU, the CPU and the Core of the project.
 */
public class SetTargetOperation implements IRunnableWithProgress {

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		String projectName = (String) MBSCustomPageManager.getPageProperty(SetTargetWizardPage.PAGE_ID,
				SetTargetWizardPage.KEY_PROJECT_NAME);

		// The name is the one recorded during the page's last completeness check; if no such
		// project exists in the workspace, nothing is written.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		if (!project.exists()) {
			return;
		}

		// Projects without managed build info have no configurations to update, so the operation
		// stops here.
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo == null) {
			return;
		}

		Mcu mcu = (Mcu) MBSCustomPageManager.getPageProperty(SetTargetWizardPage.PAGE_ID, SetTargetWizardPage.KEY_MCU);
		Cpu cpu = (Cpu) MBSCustomPageManager.getPageProperty(SetTargetWizardPage.PAGE_ID, SetTargetWizardPage.KEY_CPU);
		Core core = (Core) MBSCustomPageManager.getPageProperty(SetTargetWizardPage.PAGE_ID,
				SetTargetWizardPage.KEY_CORE);

		// Every configuration of the project receives the same selection.
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
			IToolChain toolchain = config.getToolChain();
			try {
				// The option ids come from this configuration's toolchain info, so the lookups
				// below follow whichever toolchain the configuration uses.
				IToolChainInfo tcInfo = ToolChainHelper.getToolChainInfo(config);

				// Each of MCU, CPU and Core is written independently, so a null value leaves that
				// option as the toolchain default. The MCU is stored by reference name, which the
				// build settings editors look it up by.
				if (mcu != null) {
					IOption option = toolchain.getOptionBySuperClassId(tcInfo.getBuildOptionMcuId());
					ManagedBuildManager.setOption(config, toolchain, option, mcu.getRefName());
				}

				if (cpu != null) {
					IOption option = toolchain.getOptionBySuperClassId(tcInfo.getBuildOptionCpuId());
					ManagedBuildManager.setOption(config, toolchain, option, cpu.getId());
				}

				if (core != null) {
					IOption option = toolchain.getOptionBySuperClassId(tcInfo.getBuildOptionCoreId());
					ManagedBuildManager.setOption(config, toolchain, option, core.getId());
				}
			} catch (BuildException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e,
						"Failed to set mcu/cpu/core");
			}
		}
		
		// Saved once, after all configurations are processed, so every option change made above is
		// written out together.
		ManagedBuildManager.saveBuildInfo(project, true);

        // Analytics are sent only when an MCU was selected, because the device and series names
        // are taken from it; the source type is always reported as CDT and the series name is
        // upper-cased.
        if(mcu != null) {
        	// collect analytics data 
        	MCUAnalytics.registerEvent(null, "CubeIDE_createProject");
        	MCUAnalytics.registerData(null, "CubeIDE_project_sourceType", MCUAnalyticsUtils.format(MCUProjectCreationWizardProjectOptionsGroupComposite.ProjectSourceType.CDT.toString()));
        	MCUAnalytics.registerData(null, "CubeIDE_targetDevice", mcu.getName());
        	MCUAnalytics.registerData(null, "CubeIDE_targetSerie", mcu.getSerie().getName().toUpperCase());
        	MCUAnalytics.sendAnalyticsData();
        }
      

	}

}

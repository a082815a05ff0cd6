package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Projects with build settings, made through the CDT stand-in's build model.
 */
final class TestProjects {

	/**
	 * No registry entry has this id, so a configuration naming it counts as not installed.
	 */
	static final String MISSING = "com.st.stm32cube.ide.mcu.externaltools.missing"; //$NON-NLS-1$

	private TestProjects() {
	}

	/**
	 * @return a new project with a Debug and a Release configuration of the tool chain, naming these
	 *         toolchain ids (none for a tool chain without the option)
	 */
	static IProject create(String name, String toolChain, boolean managed, String... toolchainIds) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		ManagedProject.create(project, toolChain, managed, "Debug", "Release"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < toolchainIds.length; i++) {
			IToolChain tc = configs(project).get(i).getToolChain();
			ManagedBuildManager.setOption(configs(project).get(i), tc,
					tc.getOptionBySuperClassId(ToolChainHelper.TOOLCHAIN_OPTION_ID), toolchainIds[i]);
		}
		// The settings are saved so that reread finds the ids in the project's file.
		ManagedBuildManager.saveBuildInfo(project, true);
		return project;
	}

	static List<IConfiguration> configs(IProject project) {
		return ProjectHelper.getConfigFromProject(project);
	}

	/**
	 * @return the configuration as the project's file holds it, read again
	 */
	static IConfiguration reread(IProject project, int index) {
		// Dropping the build info held in memory makes the next lookup load it from the file.
		ManagedProject.forget(project);
		return configs(project).get(index);
	}

	static boolean hasMarker(IProject project) throws CoreException {
		// Only markers on the project itself count, not those on its files.
		return project.findMarkers(ToolChainHelper.INVALID_TOOLCHAIN_MARKER, false, IResource.DEPTH_ZERO).length > 0;
	}

	static void deleteAll() throws CoreException {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Contents are deleted too, and the delete is forced, so a later test can create a
			// project with the same name.
			project.delete(true, true, null);
		}
	}
}

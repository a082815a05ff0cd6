package com.st.stm32cube.ide.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;

/**
 * Reads the build settings of projects.
 */
public final class ProjectHelper {

	private ProjectHelper() {
		// static methods only
	}

	/**
	 * @return the build configurations of the project, none when it has no build settings
	 */
	public static List<IConfiguration> getConfigFromProject(IProject project) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		// A project with no managed build info gives an empty list rather than null.
		if (info == null) {
			return Collections.emptyList();
		}
		// The list is backed by the returned array and has a fixed size, so callers must not add
		// or remove.
		return Arrays.asList(info.getManagedProject().getConfigurations());
	}
}

/*
 * Stand-in for CDT's managed build manager, over the build model of the stand-in (ManagedProject).
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

public class ManagedBuildManager {

	/**
	 * @return the build information of the resource's project, or null when it has none
	 */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		return ManagedProject.get(resource.getProject());
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		return (IConfiguration) description;
	}

	/**
	 * Sets the option's value on the holder (the configuration's tool chain).
	 *
	 * @return the option that now holds the value
	 */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		// Ignores config and throws no BuildException, unlike CDT's, which declares it.
		return ManagedProject.setOption(holder, option, value);
	}

	public static IOption setOption(IResourceInfo resConfig, IHoldsOptions holder, IOption option, String value) {
		return ManagedProject.setOption(holder, option, value);
	}

	/**
	 * Writes the project's build settings into the project.
	 *
	 * @return whether they were written
	 */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		ManagedProject info = ManagedProject.get(project);
		if (info == null) {
			return false;
		}
		try {
			info.save();
			return true;
		} catch (CoreException e) {
			Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
			return false;
		}
	}
}

/*
 * Stand-in for CDT's debug utilities: the project a launch configuration names.
 */
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	/** The launch attribute that names the project */
	public static final String PROJECT_ATTR = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$

	/**
	 * @return the project the configuration names, or null when it names none that exists
	 */
	public static ICProject getCProject(ILaunchConfiguration configuration) throws CoreException {
		String name = configuration.getAttribute(PROJECT_ATTR, ""); //$NON-NLS-1$
		if (name.isEmpty()) {
			return null;
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project.exists() ? () -> project : null;
	}
}

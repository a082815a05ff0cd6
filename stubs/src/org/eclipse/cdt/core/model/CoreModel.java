/*
 * Stand-in for CDT's core model: answers the project description held by the managed build stand-in.
 */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.core.resources.IProject;

public class CoreModel {

	private static final CoreModel INSTANCE = new CoreModel();

	public static CoreModel getDefault() {
		return INSTANCE;
	}

	/**
	 * @return the description, or null for a project without build settings
	 */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		// Ignores write and returns one shared description, unlike CDT, which gives a writable
		// copy.
		return ManagedProject.get(project);
	}
}

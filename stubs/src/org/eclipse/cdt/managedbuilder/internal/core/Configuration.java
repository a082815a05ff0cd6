/*
 * Stand-in for CDT's build configuration, also serving as its description and resource information.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class Configuration implements IConfiguration, ICConfigurationDescription, IResourceInfo {

	private final String fName;
	private final ToolChain fToolChain;
	private final IProject fOwner;
	private final boolean fManagedBuildOn;

	Configuration(IProject owner, String name, ToolChain toolChain, boolean managedBuildOn) {
		fOwner = owner;
		fName = name;
		fToolChain = toolChain;
		fManagedBuildOn = managedBuildOn;
	}

	@Override
	public String getId() {
		return fToolChain.getId() + ".config"; //$NON-NLS-1$
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public IToolChain getToolChain() {
		return fToolChain;
	}

	@Override
	public boolean isManagedBuildOn() {
		return fManagedBuildOn;
	}

	@Override
	public IResource getOwner() {
		return fOwner;
	}

	@Override
	public IConfiguration getParent() {
		// Answers itself, since this stub's configuration doubles as its own resource information;
		// CDT keeps resource information as separate objects whose parent is the configuration.
		return this;
	}

	@Override
	public String toString() {
		return fOwner.getName() + '/' + fName;
	}
}

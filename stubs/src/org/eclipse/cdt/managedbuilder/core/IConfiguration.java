/*
 * Stand-in for CDT's build configuration.
 */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IConfiguration extends IBuildObject {

	IToolChain getToolChain();

	boolean isManagedBuildOn();

	IResource getOwner();
}

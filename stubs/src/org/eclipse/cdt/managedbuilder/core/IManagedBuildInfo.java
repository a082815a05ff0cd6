/*
 * Stand-in for CDT's managed build information of a project.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IManagedProject getManagedProject();
}

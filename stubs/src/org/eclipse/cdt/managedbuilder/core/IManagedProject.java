/*
 * Stand-in for CDT's managed project: the configurations of a project.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {

	IConfiguration[] getConfigurations();
}

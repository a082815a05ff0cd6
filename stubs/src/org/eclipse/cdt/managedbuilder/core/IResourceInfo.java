/*
 * Stand-in for CDT's resource build information (a whole configuration here).
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceInfo {

	IConfiguration getParent();
}

/*
 * Stand-in for CDT's managed build object: an id and a display name.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {

	String getId();

	String getName();
}

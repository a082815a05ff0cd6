/*
 * Stand-in for CDT's multiple configuration selection; the settings page stand-in offers no
 * multiple selection, so only the type and its items are here.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

public abstract class MultiConfiguration {

	public abstract Object[] getItems();
}

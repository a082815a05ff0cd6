/*
 * Stand-in for CDT's resource description: the settings a property tab edits.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICResourceDescription {

	String getId();

	String getName();
}

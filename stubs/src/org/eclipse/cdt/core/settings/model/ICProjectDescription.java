/*
 * Stand-in for CDT's project description.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {

	ICConfigurationDescription getConfigurationById(String id);

	ICConfigurationDescription getActiveConfiguration();
}

/*
 * Stand-in for CDT's configuration description.
 */
package org.eclipse.cdt.core.settings.model;

public interface ICConfigurationDescription extends ICResourceDescription {
}

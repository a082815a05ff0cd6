/*
 * Stand-in for CDT's property page interface as its tabs see it.
 */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.runtime.IAdaptable;

public interface ICPropertyProvider {

	/**
	 * @return the resource the page shows the properties of
	 */
	IAdaptable getElement();

	/**
	 * @return the description of the configuration selected on the page
	 */
	ICResourceDescription getResDesc();
}

/*
 * Stand-in for CDT's tool settings tree element: an option holder (the category is handed to
 * ToolSettingsPrefStore on its own).
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;

public class ToolListElement {

	private final IHoldsOptions fHolder;

	public ToolListElement(ToolListElement parent, IHoldsOptions holder, IOptionCategory category) {
		fHolder = holder;
	}

	public IHoldsOptions getHoldOptions() {
		return fHolder;
	}
}

/*
 * Stand-in for CDT's tool settings tree element: an option holder and one of its categories.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;

public class ToolListElement {

	private final IHoldsOptions fHolder;
	private final IOptionCategory fCategory;

	public ToolListElement(ToolListElement parent, IHoldsOptions holder, IOptionCategory category) {
		fHolder = holder;
		fCategory = category;
	}

	public IHoldsOptions getHoldOptions() {
		return fHolder;
	}

	public IOptionCategory getOptionCategory() {
		return fCategory;
	}
}

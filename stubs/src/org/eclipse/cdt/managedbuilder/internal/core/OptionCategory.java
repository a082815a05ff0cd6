/*
 * Stand-in for CDT's option category.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IOptionCategory;

public class OptionCategory implements IOptionCategory {

	private final String fId;
	private final String fName;

	OptionCategory(String id, String name) {
		fId = id;
		fName = name;
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public String getName() {
		return fName;
	}
}

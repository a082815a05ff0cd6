/*
 * Stand-in for CDT's option: defined on a tool chain, or set on a configuration's tool chain over the
 * definition it extends (both carry the definition's id).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;

public class Option implements IOption {

	private final String fId;
	private final String fName;
	private final IOption fSuperClass;
	private final IOptionCategory fCategory;
	private final IHoldsOptions fParent;
	private String fValue;

	Option(String id, String name, IOption superClass, IOptionCategory category, IHoldsOptions parent, String value) {
		fId = id;
		fName = name;
		fSuperClass = superClass;
		fCategory = category;
		fParent = parent;
		fValue = value;
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public IBuildObject getParent() {
		return fParent;
	}

	@Override
	public IOption getSuperClass() {
		return fSuperClass;
	}

	@Override
	public IOptionCategory getCategory() {
		return fCategory;
	}

	@Override
	public String getStringValue() {
		// Never throws here; CDT throws BuildException when the value type is not a string.
		return fValue;
	}

	void setValue(String value) {
		fValue = value;
	}

	/**
	 * @return whether the option or one of its super classes has this id
	 */
	public boolean isOf(String id) {
		for (IOption option = this; option != null; option = option.getSuperClass()) {
			if (option.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}
}

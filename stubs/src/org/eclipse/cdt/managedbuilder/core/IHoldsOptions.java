/*
 * Stand-in for CDT's option holder (a tool chain here).
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions extends IBuildObject {

	/**
	 * @return the option with this id or with this id among its super classes, or null
	 */
	IOption getOptionBySuperClassId(String id);

	/**
	 * @return every option of this holder, inherited ones included, each once
	 */
	IOption[] getOptions();
}

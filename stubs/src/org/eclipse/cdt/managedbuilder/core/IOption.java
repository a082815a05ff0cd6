/*
 * Stand-in for CDT's managed build option: a string value held by a tool chain.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {

	/**
	 * @return the holder the option is defined or set on
	 */
	IBuildObject getParent();

	IOption getSuperClass();

	IOptionCategory getCategory();

	String getStringValue() throws BuildException;
}

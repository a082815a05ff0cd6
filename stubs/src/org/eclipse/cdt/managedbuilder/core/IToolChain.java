/*
 * Stand-in for CDT's tool chain: a configuration's own tool chain extends a defined one.
 */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {

	IToolChain getSuperClass();
}

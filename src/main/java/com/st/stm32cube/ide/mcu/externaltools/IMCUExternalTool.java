package com.st.stm32cube.ide.mcu.externaltools;

/**
 * An external tool, such as a toolchain's compiler, provided by a bundle.
 */
public interface IMCUExternalTool {

	/**
	 * @return the symbolic name of the bundle that provides the tool
	 */
	String getBundleId();
}

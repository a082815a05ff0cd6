package com.st.stm32cube.ide.mcu.productdb.core;

/**
 * A series of MCUs, such as STM32F4.
 */
public class Serie {

	private final String fName;

	/**
	 * Serie does not override equals, so series compare by identity.
	 */
	public Serie(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}
}

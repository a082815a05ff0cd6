package com.st.stm32cube.ide.mcu.productdb.core;

/**
 * A core of a CPU.
 */
public class Core {

	/**
	 * One of the comma-separated core ids of a CPU entry.
	 */
	private final String fId;

	public Core(String id) {
		fId = id;
	}

	public String getId() {
		return fId;
	}
}

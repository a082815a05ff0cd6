package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.List;

/**
 * A CPU of an MCU, such as the Cortex-M4 of a dual-core part, with its cores.
 */
public class Cpu {

	/**
	 * The first field of a CPU entry.
	 */
	private final String fId;
	private final String fCpuCore;
	private final List<Core> fCores;

	public Cpu(String id, String cpuCore, List<Core> cores) {
		fId = id;
		fCpuCore = cpuCore;
		// The list is kept as given, not copied.
		fCores = cores;
	}

	public String getId() {
		return fId;
	}

	/**
	 * @return the processor, such as ARM Cortex-M4
	 */
	public String getCpuCore() {
		return fCpuCore;
	}

	public List<Core> getCores() {
		return fCores;
	}
}

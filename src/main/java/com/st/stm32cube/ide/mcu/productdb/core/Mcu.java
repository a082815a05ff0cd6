package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.List;

/**
 * An MCU of the product database.
 */
public class Mcu {

	private final String fRefName;
	private final String fName;
	/**
	 * MCUs read by MCUProductDbResources with the same series name share this object.
	 */
	private final Serie fSerie;
	private final List<Cpu> fCpus;

	public Mcu(String refName, String name, Serie serie, List<Cpu> cpus) {
		fRefName = refName;
		fName = name;
		fSerie = serie;
		// The list is kept as given, not copied.
		fCpus = cpus;
	}

	/**
	 * @return the reference name of the part, such as STM32F407VGTx, which projects store
	 */
	public String getRefName() {
		return fRefName;
	}

	/**
	 * @return the name of the part family, such as STM32F407V(E-G)Tx
	 */
	public String getName() {
		return fName;
	}

	public Serie getSerie() {
		return fSerie;
	}

	public List<Cpu> getCpus() {
		return fCpus;
	}
}

package com.st.stm32cube.ide.mcu.ide.core;

import com.st.stm32cube.ide.mcu.productdb.MCUProductDbResources;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.Optional;

/**
 * Finds the target MCU that build settings name.
 */
public final class TargetHelper {

	private TargetHelper() {
		// static methods only
	}

	/**
	 * @return the MCU with this reference name, empty when the database has none
	 */
	public static Optional<Mcu> getMcu(String refName) {
		// Matching is exact and case-sensitive, and a null name matches nothing. With duplicates,
		// the first in file order wins.
		return MCUProductDbResources.getInstance().getSupportedMcus().stream()
				.filter(mcu -> mcu.getRefName().equals(refName)).findFirst();
	}
}

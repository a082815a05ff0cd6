package com.st.stm32cube.ide.mcu.ide.ui.wizard;

/**
 * The project options of the MCU project creation wizard.
 */
public final class MCUProjectCreationWizardProjectOptionsGroupComposite {

	/**
	 * Where a new project's target comes from.
	 */
	public enum ProjectSourceType {
		/** chosen in the MCU selector */
		MCU_DEFINED,
		/** chosen in the target page of the C/C++ project wizard */
		CDT
	}

	/**
	 * Never instantiated; the class only holds the enum.
	 */
	private MCUProjectCreationWizardProjectOptionsGroupComposite() {
	}
}

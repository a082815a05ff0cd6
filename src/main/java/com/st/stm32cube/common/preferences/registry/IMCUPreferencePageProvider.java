package com.st.stm32cube.common.preferences.registry;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A preference page of the MCU plug-ins, as the preference category lists it.
 */
public interface IMCUPreferencePageProvider {

	/**
	 * @return the text of the category's link to the page
	 */
	String getPrimaryCategoryHyperLinkLabelSuffix();

	String getPreferencePageId();

	/**
	 * Sets the default values of the page's preferences in the store.
	 */
	void initDefaults(IPreferenceStore store);
}

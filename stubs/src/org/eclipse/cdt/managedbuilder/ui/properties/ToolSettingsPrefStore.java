/*
 * Stand-in for CDT's tool settings preference store: the preference names are option ids, and the
 * values are those of the options of the selected configuration, holder and category.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.jface.preference.PreferenceStore;

public class ToolSettingsPrefStore extends PreferenceStore {

	private static final ToolSettingsPrefStore INSTANCE = new ToolSettingsPrefStore();

	private IConfiguration fConfig;
	private IHoldsOptions fHolder;
	private IOptionCategory fCategory;

	public static ToolSettingsPrefStore getDefault() {
		return INSTANCE;
	}

	public void setSelection(ICResourceDescription rd, ToolListElement element, IOptionCategory category) {
		fConfig = ManagedBuildManager.getConfigurationForDescription((ICConfigurationDescription) rd);
		fHolder = element.getHoldOptions();
		fCategory = category;
	}

	public IConfiguration getSelectedConfig() {
		return fConfig;
	}

	/**
	 * @return the holder and the option of the selected category with this id, or null
	 */
	public Object[] getOption(String id) {
		if (fHolder != null) {
			for (IOption option : fHolder.getOptions()) {
				if (option.getCategory() == fCategory && ((Option) option).isOf(id)) {
					return new Object[] { fHolder, option };
				}
			}
		}
		return null;
	}

	@Override
	public String getString(String name) {
		Object[] option = getOption(name);
		try {
			return option != null ? ((IOption) option[1]).getStringValue() : ""; //$NON-NLS-1$
		} catch (BuildException e) {
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	public void setValue(String name, String value) {
		Object[] option = getOption(name);
		if (option != null) {
			ManagedBuildManager.setOption(fConfig, (IHoldsOptions) option[0], (IOption) option[1], value);
		}
	}
}

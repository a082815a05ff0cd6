/*
 * Base for project property tabs that should appear only for unmanaged builds. canBeVisible works
 * on the tab's current configuration, which may be a multi-configuration. The tab shows only when
 * the page element is a project and every configuration is an IConfiguration whose toolchain id
 * resolves and whose managed build is off.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.unmanaged;

import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.core.MultiConfiguration;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

/**
 * Base class for unmanaged build settings
 *
 */
public abstract class AbstractUnmanagedBuildSettings extends AbstractCBuildPropertyTab {

	@Override
	public boolean canBeVisible() {
		boolean res = false;

		IAdaptable element = page.getElement();

		// Any element other than a project, such as a folder or file, leaves res false and hides
		// the tab.
		if (element instanceof IResource && ((IResource) element).getType() == IResource.PROJECT) {
			IConfiguration cfg = getCfg();
			Object[] items;

			if (cfg instanceof MultiConfiguration) {
				items = ((MultiConfiguration) cfg).getItems();
			} else {
				items = new Object[] { cfg };
			}

			boolean isUnmanagedBuildSettings = true;
			boolean toolchainsValid = true;
			for (Object obj : items) {
				if (obj instanceof IConfiguration) {
					try {
						// The returned id is not used, but a throw here marks the toolchain as
						// invalid and hides the tab.
						ToolChainHelper.getToolChainId((IConfiguration) obj);
						if (((IConfiguration) obj).isManagedBuildOn()) {
							isUnmanagedBuildSettings = false;
							break;
						}
					} catch (Exception e) {
						toolchainsValid = false;
						break;
					}
				} else {
					toolchainsValid = false;
					break;
				}
			}
			// For a multi-configuration with Debug unmanaged and Release managed, Release clears
			// the flag and the result is false. An empty item list keeps both flags true, so the
			// result is true.
			res = isUnmanagedBuildSettings && toolchainsValid;
		}

		return res;
	}

}

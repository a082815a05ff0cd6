/*
 * Stand-in for CDT's UI plug-in; it is the activator of the stand-in bundle, whose icons/ folder holds
 * the two CDT icons the plug-in loads (plain placeholders).
 */
package org.eclipse.cdt.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class CUIPlugin extends AbstractUIPlugin {

	private static CUIPlugin sDefault;

	public static CUIPlugin getDefault() {
		return sDefault;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		sDefault = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		sDefault = null;
		super.stop(context);
	}
}

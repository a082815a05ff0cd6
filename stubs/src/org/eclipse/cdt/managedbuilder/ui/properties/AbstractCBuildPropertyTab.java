/*
 * Stand-in for CDT's build property tab: a tab that a settings page hosts, with the page and the
 * composite the tab fills.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.ui.newui.ICPropertyProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractCBuildPropertyTab {

	protected ICPropertyProvider page;
	protected Composite usercomp;

	/**
	 * Called by the page before it asks {@link #canBeVisible()}.
	 */
	public void setProvider(ICPropertyProvider provider) {
		page = provider;
	}

	public void createControls(Composite parent) {
		usercomp = new Composite(parent, SWT.NONE);
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	public boolean canBeVisible() {
		return true;
	}

	public IConfiguration getCfg() {
		return (IConfiguration) page.getResDesc();
	}

	public ICResourceDescription getResDesc() {
		return page.getResDesc();
	}

	public IResourceInfo getResCfg(ICResourceDescription rd) {
		return (IResourceInfo) rd;
	}

	/**
	 * Called by the page with the configuration it shows, at first and on each change.
	 */
	public void handleUpdateData(ICResourceDescription rd) {
		updateData(rd);
	}

	public void dispose() {
		// nothing to release here
	}

	protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

	protected abstract void performDefaults();

	protected abstract void updateData(ICResourceDescription cfg);

	protected abstract void updateButtons();
}

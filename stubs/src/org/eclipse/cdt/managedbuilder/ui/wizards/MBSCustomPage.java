/*
 * Stand-in for CDT's custom page of the new-project wizard: the wizard page parts that a custom page
 * does not write itself.
 */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class MBSCustomPage implements IWizardPage {

	protected IWizard wizard;
	protected String pageID;
	private IWizardPage fPreviousPage;

	protected abstract boolean isCustomPageComplete();

	@Override
	public boolean isPageComplete() {
		return isCustomPageComplete();
	}

	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}

	@Override
	public IWizardPage getNextPage() {
		return wizard.getNextPage(this);
	}

	@Override
	public IWizardPage getPreviousPage() {
		return fPreviousPage != null ? fPreviousPage : wizard.getPreviousPage(this);
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		fPreviousPage = page;
	}

	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}
}

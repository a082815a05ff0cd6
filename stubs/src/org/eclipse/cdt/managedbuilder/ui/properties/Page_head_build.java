/*
 * Stand-in for CDT's "C/C++ Build" project property page: here only the parent of the Settings page.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

public class Page_head_build extends PropertyPage {

	public Page_head_build() {
		noDefaultAndApplyButton();
	}

	@Override
	protected Control createContents(Composite parent) {
		return new Composite(parent, SWT.NONE);
	}
}

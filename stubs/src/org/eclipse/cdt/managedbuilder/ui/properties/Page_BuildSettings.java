/*
 * Stand-in for CDT's "C/C++ Build > Settings" project property page: a configuration selector and
 * the property tabs registered for this page (extension point org.eclipse.cdt.ui.cPropertyTab) that
 * can be visible. OK writes the build settings into the project, Cancel drops the changes.
 */
package org.eclipse.cdt.managedbuilder.ui.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.ui.newui.ICPropertyProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.dialogs.PropertyPage;

public class Page_BuildSettings extends PropertyPage implements ICPropertyProvider {

	private static final String TABS = "org.eclipse.cdt.ui.cPropertyTab"; //$NON-NLS-1$

	private final List<AbstractCBuildPropertyTab> fTabs = new ArrayList<>();
	private IConfiguration fSelected;

	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(getProject());
		if (info == null) {
			new Label(composite, SWT.NONE).setText("This project has no build settings.");
			return composite;
		}
		IConfiguration[] configs = info.getManagedProject().getConfigurations();
		fSelected = configs[0];
		new Label(composite, SWT.NONE).setText("Configuration:");
		Combo combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(Arrays.stream(configs).map(IConfiguration::getName).toArray(String[]::new));
		combo.select(0);
		combo.addListener(SWT.Selection, event -> {
			fSelected = configs[combo.getSelectionIndex()];
			fTabs.forEach(tab -> tab.handleUpdateData(getResDesc()));
		});

		TabFolder folder = new TabFolder(composite, SWT.NONE);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(folder);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(TABS)) {
			if (!getClass().getName().equals(element.getAttribute("parent"))) { //$NON-NLS-1$
				continue;
			}
			try {
				AbstractCBuildPropertyTab tab = (AbstractCBuildPropertyTab) element.createExecutableExtension("class"); //$NON-NLS-1$
				tab.setProvider(this);
				if (tab.canBeVisible()) {
					Composite tabArea = new Composite(folder, SWT.NONE);
					GridLayoutFactory.fillDefaults().applyTo(tabArea);
					TabItem item = new TabItem(folder, SWT.NONE);
					item.setText(element.getAttribute("name")); //$NON-NLS-1$
					item.setControl(tabArea);
					tab.createControls(tabArea);
					tab.handleUpdateData(getResDesc());
					fTabs.add(tab);
				}
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
		}
		return composite;
	}

	private IProject getProject() {
		return getElement().getAdapter(IProject.class);
	}

	@Override
	public ICResourceDescription getResDesc() {
		return (ICResourceDescription) fSelected;
	}

	@Override
	public boolean performOk() {
		return ManagedBuildManager.saveBuildInfo(getProject(), true) || fSelected == null;
	}

	@Override
	public boolean performCancel() {
		ManagedProject.forget(getProject());
		return true;
	}

	@Override
	public void dispose() {
		fTabs.forEach(AbstractCBuildPropertyTab::dispose);
		super.dispose();
	}
}

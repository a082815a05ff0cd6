/*
 * Stand-in for CDT's new C/C++ project wizard: a project with the MCU GCC tool chain and a Debug and
 * a Release configuration, managed build on or off as the user picks, then the custom pages
 * registered for the wizard (extension point org.eclipse.cdt.managedbuilder.ui.newWizardPages),
 * whose operations run on Finish once the project exists.
 */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewManagedProjectWizard extends Wizard implements INewWizard {

	private static final String PAGES = "org.eclipse.cdt.managedbuilder.ui.newWizardPages"; //$NON-NLS-1$

	private WizardNewProjectCreationPage fMainPage;
	private Button fManagedButton;
	private final List<IConfigurationElement> fOperations = new ArrayList<>();

	public NewManagedProjectWizard() {
		setWindowTitle("New C/C++ Project");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// nothing to take from the selection
	}

	@Override
	public void addPages() {
		fMainPage = new WizardNewProjectCreationPage("main") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				super.createControl(parent);
				fManagedButton = new Button((Composite) getControl(), SWT.CHECK);
				fManagedButton.setText("Generate Makefiles automatically (managed build)");
				fManagedButton.setSelection(true);
			}
		};
		fMainPage.setTitle("C/C++ Project");
		fMainPage.setDescription("Create a project with the MCU GCC tool chain.");
		addPage(fMainPage);
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(PAGES)) {
			try {
				addPage((IWizardPage) element.createExecutableExtension("pageClass")); //$NON-NLS-1$
				fOperations.add(element);
			} catch (CoreException e) {
				Platform.getLog(getClass()).log(e.getStatus());
			}
		}
	}

	@Override
	public boolean performFinish() {
		IProject project = fMainPage.getProjectHandle();
		try {
			project.create(null);
			project.open(null);
			ManagedProject.create(project, ToolChain.MCU_GCC, fManagedButton.getSelection(), "Debug", "Release"); //$NON-NLS-1$ //$NON-NLS-2$
			for (IConfigurationElement element : fOperations) {
				if (element.getAttribute("operationClass") != null) { //$NON-NLS-1$
					getContainer().run(false, false,
							(IRunnableWithProgress) element.createExecutableExtension("operationClass")); //$NON-NLS-1$
				}
			}
			return true;
		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), "Project creation failed", null, e.getStatus());
		} catch (InvocationTargetException | InterruptedException e) {
			Platform.getLog(getClass()).error("Custom page operation failed", e); //$NON-NLS-1$
		}
		return false;
	}
}

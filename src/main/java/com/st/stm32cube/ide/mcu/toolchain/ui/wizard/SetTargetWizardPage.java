/*
 * Provides a wizard page where the user picks the project's MCU, CPU and Core with a TargetWidget.
 * The selections are kept in MBSCustomPageManager page properties under PAGE_ID rather than in
 * fields, and SetTargetOperation reads them when the wizard finishes. The widget's change callback
 * writes the three properties and asks the wizard to refresh its buttons. That refresh makes the
 * page re-check completeness and record the project name. Title, description and image are fixed,
 * and the setters and help do nothing.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.wizard;

import com.st.stm32cube.ide.mcu.toolchain.ui.TargetWidget;

import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Wizard page with {@link TargetWidget}, to let user select the default target for a new project
 */
@SuppressWarnings("restriction")
public class SetTargetWizardPage extends MBSCustomPage {

	/**
	 * Root control built in createControl and returned by getControl; setVisible dereferences it,
	 * so createControl must run first.
	 */
	private Composite fBaseComposite;
	private TargetWidget fTargetWidget;

	/**
	 * Namespace for the page properties shared with SetTargetOperation, which reads them with the
	 * same id and keys.
	 */
	public static final String PAGE_ID = "com.st.stm32cube.ide.mcu.toolchain.ui.wizard.setTargetPropertiesWizardPage";

	public static final String KEY_PROJECT_NAME = "projectName";
	public static final String KEY_MCU = "mcu";
	public static final String KEY_CPU = "cpu";
	public static final String KEY_CORE = "core";

	/**
	 * Resets MCU, CPU and Core to null, so the page starts incomplete until the widget reports a
	 * selection.
	 */
	public SetTargetWizardPage() {
		pageID = PAGE_ID;
		
		MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_MCU, null);
		MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_CPU, null);
		MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_CORE, null);

	}

	private boolean isValueValid(String key) {
		Object value = MBSCustomPageManager.getPageProperty(PAGE_ID, key);
		if (value != null) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isCustomPageComplete() {
		// Takes the name from the first WizardNewProjectCreationPage in the wizard, or an empty
		// string if there is none.
		String projectName = Arrays.stream(getWizard().getPages())
				.filter(WizardNewProjectCreationPage.class::isInstance).map(WizardNewProjectCreationPage.class::cast)
				.map(WizardNewProjectCreationPage::getProjectName).findFirst().orElse("");

		// Stored on every completeness check rather than at finish, so SetTargetOperation sees the
		// name as it was at the last check.
		MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_PROJECT_NAME, projectName);

		// The page is complete only when MCU, CPU and Core are all non-null.
		if (!isValueValid(KEY_MCU)) { return false; }
		if (!isValueValid(KEY_CPU)) { return false; }
		if (!isValueValid(KEY_CORE)) { return false; }
		return true;
	}

	@Override
	public String getName() {
		return "Target Properties Wizard Page";
	}

	@Override
	public void createControl(Composite parent) {
		fBaseComposite = new Composite(parent, SWT.NONE);
		GridLayoutFactory.swtDefaults().applyTo(fBaseComposite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fBaseComposite);

		// Runs when the widget's selection changes; an empty selection is stored as null, which
		// keeps the page incomplete.
		fTargetWidget = new TargetWidget(fBaseComposite, SWT.NONE, () -> {
			MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_MCU, fTargetWidget.getSelectedMcu().orElse(null));
			MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_CPU, fTargetWidget.getSelectedCpu().orElse(null));
			MBSCustomPageManager.addPageProperty(PAGE_ID, KEY_CORE, fTargetWidget.getSelectedCore().orElse(null));

			// Update button statuses, to ask for the next page
			getWizard().getContainer().updateButtons();
		});
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fTargetWidget);
	}

	@Override
	public Control getControl() {
		return fBaseComposite;
	}

	@Override
	public String getDescription() {
		return "The selected target can be changed, per build configuration, later";
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public Image getImage() {
		return wizard.getDefaultPageImage();
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getTitle() {
		return "Select default target for the project";
	}

	@Override
	public void performHelp() {
		// nothing
	}

	@Override
	public void setDescription(String description) {
		// nothing
	}

	@Override
	public void setImageDescriptor(ImageDescriptor image) {
		// nothing
	}

	@Override
	public void setTitle(String title) {
		// nothing
	}

	@Override
	public void setVisible(boolean visible) {
		fBaseComposite.setVisible(visible);
	}

	@Override
	public void dispose() {
		// nothing
	}

}

/*
 * Runs the new-project wizard up to the target page, picks the MCU through the selector and
 * chooses CPU and core in the page's two combos. The first test follows when the page counts as
 * complete. The second presses Finish and rereads both configurations to find the target options
 * written. It also checks that an analytics event was logged, and that the build settings tab
 * later offers the CPUs of the MCU the wizard wrote. tearDown closes the dialog only if Finish has
 * not already closed it, then deletes the test projects.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.ui.MCUSelectorDialog;
import com.st.stm32cube.ide.mcu.toolchain.ui.wizard.SetTargetWizardPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.ui.wizards.NewManagedProjectWizard;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * The target page in the new C/C++ project wizard (the CDT stand-in's), and its operation on Finish.
 */
public class NewProjectTargetTest {

	private WizardDialog fDialog;

	@After
	public void tearDown() throws Exception {
		// After a successful Finish the dialog is already closed and its shell is null.
		if (fDialog.getShell() != null) {
			fDialog.close();
		}
		TestProjects.deleteAll();
	}

	/**
	 * @return the target page, after the project name was typed on the first page
	 */
	private IWizardPage openTargetPage(String projectName) {
		fDialog = new WizardDialog(null, new NewManagedProjectWizard());
		fDialog.setBlockOnOpen(false);
		fDialog.open();
		Ui.find(fDialog.getShell(), Text.class, Text::isVisible).setText(projectName);
		// Managed build is turned off here, so the project is created without generated makefiles.
		Ui.find(fDialog.getShell(), Button.class, b -> b.getText().startsWith("Generate Makefiles")).setSelection(false); //$NON-NLS-1$
		Ui.click(Ui.button(fDialog.getShell(), IDialogConstants.NEXT_LABEL));
		IWizardPage page = fDialog.getCurrentPage();
		// The target page is expected to be the first page after the main one, reached with a
		// single Next.
		assertTrue(page instanceof SetTargetWizardPage);
		return page;
	}

	/**
	 * Opens the MCU selector from the page and picks this MCU, or cancels for null.
	 */
	private void selectMcu(Control page, String refName) {
		// The handler is set up before the click that opens the selector, so that it acts on the
		// dialog this click opens. A null refName closes the selector the way Cancel does.
		Ui.whenOpen(MCUSelectorDialog.class, dialog -> {
			if (refName == null) {
				dialog.close();
			} else {
				McuSelectorTest.choose(dialog, refName);
				Ui.click(Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL));
			}
		});
		Ui.click(Ui.button(page, "Select...")); //$NON-NLS-1$
	}

	static void select(Combo combo, int index) {
		combo.select(index);
		// select() from code sends no Selection event, so one is sent by hand so that the page
		// updates its combos.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void pageCompletesOnceMcuCpuAndCoreAreChosen() {
		IWizardPage page = openTargetPage("target");
		Control control = page.getControl();
		selectMcu(control, null);
		assertFalse(page.isPageComplete());

		selectMcu(control, "STM32MP157CACx"); //$NON-NLS-1$
		List<Combo> combos = Ui.findAll(control, Combo.class, c -> true);
		// STM32MP157CACx offers two CPUs and none is chosen at first, so the page stays incomplete
		// until a CPU and then a core are picked.
		assertEquals(2, combos.get(0).getItemCount());
		assertEquals(-1, combos.get(0).getSelectionIndex());
		assertFalse(page.isPageComplete());
		select(combos.get(0), Arrays.asList(combos.get(0).getItems()).indexOf("ARM Cortex-A7 (CA7)")); //$NON-NLS-1$
		assertEquals(2, combos.get(1).getItemCount());
		assertFalse(page.isPageComplete());
		select(combos.get(1), 1);
		assertTrue(page.isPageComplete());

		// Switching to STM32F407VGTx is expected to fill CPU and core by itself, leaving the page
		// complete with no further choice.
		selectMcu(control, "STM32F407VGTx"); //$NON-NLS-1$
		assertEquals("ARM Cortex-M4 (CM4)", combos.get(0).getText()); //$NON-NLS-1$
		assertEquals("0", combos.get(1).getText()); //$NON-NLS-1$
		assertTrue(page.isPageComplete());
	}

	@Test
	public void finishWritesTheTargetIntoEveryConfigurationAndLogsTheAnalytics() throws Exception {
		Control control = openTargetPage("finished").getControl(); //$NON-NLS-1$
		selectMcu(control, "STM32H745ZITx"); //$NON-NLS-1$
		List<Combo> combos = Ui.findAll(control, Combo.class, c -> true);
		// Only the CPU is chosen here; the core is still expected to be written as "0" below.
		select(combos.get(0), Arrays.asList(combos.get(0).getItems()).indexOf("ARM Cortex-M4 (CM4)")); //$NON-NLS-1$
		List<String> logged = new ArrayList<>();
		// Collects every log message written while Finish runs, including the analytics event.
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			Ui.click(Ui.button(fDialog.getShell(), IDialogConstants.FINISH_LABEL));
		} finally {
			Platform.removeLogListener(listener);
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("finished"); //$NON-NLS-1$
		// Both configurations, Debug and Release, must carry the same target.
		for (int i = 0; i < 2; i++) {
			IConfiguration config = TestProjects.reread(project, i);
			assertEquals("STM32H745ZITx", ToolSettingsTabTest.value(config, "target_mcu")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("CM4", ToolSettingsTabTest.value(config, "target_cpuid")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("0", ToolSettingsTabTest.value(config, "target_coreid")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The series STM32H7 is expected to be logged for the MCU STM32H745ZITx.
		assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("event=CubeIDE_createProject") //$NON-NLS-1$
				&& m.contains("CubeIDE_targetSerie=STM32H7"))); //$NON-NLS-1$

		// the build settings tab finds the MCU the wizard wrote, and offers its CPUs
		PreferenceDialog settings = ToolSettingsTabTest.open(project);
		ToolSettingsTabTest.showCategory(settings, 1);
		try {
			// The third combo on the settings page is taken as the CPU combo, which must list the
			// two CPUs of the STM32H745ZITx.
			Combo cpu = Ui.findAll(((IPreferencePage) settings.getSelectedPage()).getControl(), Combo.class, c -> true).get(2);
			assertEquals(2, cpu.getItemCount());
			assertEquals("ARM Cortex-M4 (CM4)", cpu.getText()); //$NON-NLS-1$
		} finally {
			settings.close();
		}
	}
}

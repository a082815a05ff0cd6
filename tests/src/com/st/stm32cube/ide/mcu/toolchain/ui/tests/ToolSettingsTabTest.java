/*
 * Tests the MCU Settings tab that the C/C++ Build Settings property page shows for a project with
 * managed build off. Each test creates a project, may preset options with set, opens the property
 * dialog without blocking, then drives widgets found with Ui and reads the stored options back
 * with value, directly or after reread. The tab writes each choice to the configuration as it is
 * made, so most asserts read the option right after a click or selection. tearDown closes fDialog
 * before removing projects and local toolchains, so every test assigns it.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ui.MCUSelectorDialog;
import com.st.stm32cube.ide.mcu.toolchain.ui.unmanaged.ToolSettingsTab.ModelOptionCategory;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

/**
 * The MCU Settings tab of C/C++ Build > Settings (the CDT stand-in's property page).
 */
public class ToolSettingsTabTest {

	/**
	 * Option superclass ids are this prefix plus a short name such as toolchain, target_mcu,
	 * target_cpuid or target_coreid.
	 */
	private static final String OPTION = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option."; //$NON-NLS-1$
	private static final String GNU = ToolchainManagerPageTest.GNU;

	private PreferenceDialog fDialog;

	static String value(IConfiguration config, String option) throws BuildException {
		return config.getToolChain().getOptionBySuperClassId(OPTION + option).getStringValue();
	}

	static void set(IConfiguration config, String option, String value) {
		IToolChain tc = config.getToolChain();
		ManagedBuildManager.setOption(config, tc, tc.getOptionBySuperClassId(OPTION + option), value);
	}

	static PreferenceDialog open(IProject project) {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(null, project,
				"org.eclipse.cdt.managedbuilder.ui.properties.Page_BuildSettings", null, null); //$NON-NLS-1$
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private Control page() {
		// The selected page is the Build Settings page the dialog was opened on; widget searches
		// are scoped to its control.
		return ((IPreferencePage) fDialog.getSelectedPage()).getControl();
	}

	/** The configuration combo of the page, then the toolchain, CPU and core combos of the tab */
	private List<Combo> combos() {
		return Ui.findAll(page(), Combo.class, c -> true);
	}

	/**
	 * @return the field editors of the category now shown
	 */
	static FieldEditor[] showCategory(PreferenceDialog dialog, int index) {
		// The page's first tab, read by reflection, is the MCU Settings tab; selecting a row of
		// its category viewer shows that category, index 1 holding the target editors used below.
		Object tab = ((List<?>) Ui.field(dialog.getSelectedPage(), "fTabs")).get(0); //$NON-NLS-1$
		TableViewer categories = Ui.field(tab, "fCategoryViewer"); //$NON-NLS-1$
		categories.setSelection(new StructuredSelection(categories.getElementAt(index)));
		return ((ModelOptionCategory) categories.getElementAt(index)).getEditors();
	}

	@After
	public void tearDown() throws Exception {
		fDialog.close();
		TestProjects.deleteAll();
		ToolChainRegistry registry = ToolChainRegistry.getInstance();
		registry.getToolChains().stream().filter(IToolChainInfo::isLocal).forEach(registry::removeLocalToolChain);
	}

	@Test
	public void tabShowsOnlyWithManagedBuildOff() throws Exception {
		fDialog = open(TestProjects.create("managed", ToolChain.MCU_GCC, true)); //$NON-NLS-1$
		// With managed build on the tab folder has no items; with it off the first tab is MCU
		// Settings.
		assertEquals(0, Ui.find(page(), TabFolder.class, t -> true).getItemCount());
		// The first dialog is closed here, since tearDown only closes the one fDialog holds at the
		// end.
		fDialog.close();
		fDialog = open(TestProjects.create("unmanaged", ToolChain.MCU_GCC, false)); //$NON-NLS-1$
		assertEquals("MCU Settings", Ui.find(page(), TabFolder.class, t -> true).getItem(0).getText()); //$NON-NLS-1$
	}

	@Test
	public void toolchainChoiceIsSavedAtOnceAndAMissingOneIsFlagged() throws Exception {
		// Debug uses the workspace default and Release a missing toolchain.
		IProject project = TestProjects.create("toolchain", ToolChain.MCU_GCC, false, //$NON-NLS-1$
				WorkspaceConfiguredToolChainInfo.ID, TestProjects.MISSING);
		fDialog = open(project);
		IConfiguration debug = TestProjects.configs(project).get(0);
		Button workspace = Ui.find(page(), Button.class, b -> b.getText().startsWith("Workspace default")); //$NON-NLS-1$
		// The radio label names the toolchain the workspace default wraps; with it selected the
		// toolchain combo is disabled and lists only installed toolchains.
		assertEquals("Workspace default (GNU Tools for MCU (13.3.rel1))", workspace.getText()); //$NON-NLS-1$
		assertTrue(workspace.getSelection());
		Combo toolchain = combos().get(1);
		assertFalse(toolchain.isEnabled());
		assertEquals(List.of("GNU Tools for MCU (12.3.rel1)", "GNU Tools for MCU (13.3.rel1)"), //$NON-NLS-1$ //$NON-NLS-2$
				Arrays.asList(toolchain.getItems()));

		Ui.click(Ui.button(page(), "Fixed")); //$NON-NLS-1$
		// Choosing Fixed writes the wrapped default's id to Debug at once, before any Apply;
		// picking the first entry then writes 12.3.rel1.
		assertEquals(GNU + "13.3.rel1", value(debug, "toolchain")); //$NON-NLS-1$ //$NON-NLS-2$
		NewProjectTargetTest.select(toolchain, 0);
		assertEquals(GNU + "12.3.rel1", value(debug, "toolchain")); //$NON-NLS-1$ //$NON-NLS-2$
		// The error label is found either by its message or as the empty hidden label it is while
		// nothing is wrong.
		Label error = Ui.find(page(), Label.class, l -> l.getText().equals("The selected toolchain is not installed.") //$NON-NLS-1$
				|| l.getText().isEmpty() && !l.getVisible());
		assertFalse(error.getVisible());

		// Entry 1 of the configuration combo is Release, whose unknown id is shown as raw text
		// with the error visible.
		NewProjectTargetTest.select(combos().get(0), 1);
		assertEquals(TestProjects.MISSING, toolchain.getText());
		assertTrue(error.getVisible());
		assertEquals("The selected toolchain is not installed.", error.getText()); //$NON-NLS-1$

		// The manager button opens a preference dialog; the handler adds a local toolchain there,
		// waits until Reload is enabled and closes it, after which the tab's combo offers the new
		// entry.
		Ui.whenOpen(PreferenceDialog.class, manager -> {
			ToolChainRegistry.getInstance().addLocalToolChain("Added", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Ui.waitUntil("the toolchain list", () -> Ui.button(manager.getShell(), "Reload").isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
			manager.close();
		});
		Ui.click(Ui.button(page(), "Open Toolchain Manager...")); //$NON-NLS-1$
		assertTrue(Arrays.asList(toolchain.getItems()).contains("Added")); //$NON-NLS-1$

		Ui.click(Ui.button(fDialog.getShell(), "Apply and Close")); //$NON-NLS-1$
		// After Apply and Close the configuration is read again from the project's file to show
		// the Debug choice was saved.
		debug = TestProjects.reread(project, 0);
		assertEquals(GNU + "12.3.rel1", value(debug, "toolchain")); //$NON-NLS-1$ //$NON-NLS-2$

		// the tab opens on a configuration whose toolchain is missing, and another choice saves
		set(debug, "toolchain", TestProjects.MISSING); //$NON-NLS-1$
		// The reopened tab shows Debug's missing id with the error visible; clicking Workspace
		// default writes the workspace id at once.
		fDialog = open(project);
		assertEquals(TestProjects.MISSING, combos().get(1).getText());
		assertTrue(Ui.find(page(), Label.class, l -> l.getText().equals("The selected toolchain is not installed.")) //$NON-NLS-1$
				.getVisible());
		Ui.click(Ui.find(page(), Button.class, b -> b.getText().startsWith("Workspace default"))); //$NON-NLS-1$
		assertEquals(WorkspaceConfiguredToolChainInfo.ID, value(debug, "toolchain")); //$NON-NLS-1$
	}

	@Test
	public void targetEditorsSaveEachChangeAndFollowTheMcu() throws Exception {
		IProject project = TestProjects.create("target", ToolChain.MCU_GCC, false); //$NON-NLS-1$
		IConfiguration debug = TestProjects.configs(project).get(0);
		set(debug, "target_mcu", "STM32MP157CACx"); //$NON-NLS-1$ //$NON-NLS-2$
		set(debug, "target_cpuid", "CA7"); //$NON-NLS-1$ //$NON-NLS-2$
		set(debug, "target_coreid", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		// The MCU, CPU and core ids were stored before the dialog opened, so the tab must show
		// them.
		fDialog = open(project);
		// Category 1 holds the target editors: the MCU text field, then the CPU and core combos at
		// combo indices 2 and 3, the CPU shown by its label with the id in brackets.
		showCategory(fDialog, 1);
		assertEquals("STM32MP157CACx", Ui.find(page(), Text.class, t -> !t.getText().isEmpty()).getText()); //$NON-NLS-1$
		assertEquals("ARM Cortex-A7 (CA7)", combos().get(2).getText()); //$NON-NLS-1$
		assertEquals("1", combos().get(3).getText()); //$NON-NLS-1$

		// the stored core is not offered for the new CPU: the first one is shown and saved
		Combo cpu = combos().get(2);
		// Picking the CM4 entry stores its id; its core list holds only "0", which replaces the
		// stored "1" in the option.
		NewProjectTargetTest.select(cpu, Arrays.asList(cpu.getItems()).indexOf("ARM Cortex-M4 (CM4)")); //$NON-NLS-1$
		assertEquals("CM4", value(debug, "target_cpuid")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of("0"), Arrays.asList(combos().get(3).getItems())); //$NON-NLS-1$
		assertEquals("0", value(debug, "target_coreid")); //$NON-NLS-1$ //$NON-NLS-2$

		// The selector handler picks another MCU and presses OK; the new MCU is stored and the CPU
		// combo and option follow to CM3.
		Ui.whenOpen(MCUSelectorDialog.class, dialog -> {
			McuSelectorTest.choose(dialog, "STM32F103C8Tx"); //$NON-NLS-1$
			Ui.click(Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL));
		});
		Ui.click(Ui.button(page(), "Select...")); //$NON-NLS-1$
		assertEquals("STM32F103C8Tx", value(debug, "target_mcu")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("ARM Cortex-M3 (CM3)", cpu.getText()); //$NON-NLS-1$
		assertEquals("CM3", value(debug, "target_cpuid")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void targetEditorsStoredWithAnUnknownMcuKeepTheStoredIds() throws Exception {
		IProject project = TestProjects.create("unknown", ToolChain.MCU_GCC, false); //$NON-NLS-1$
		IConfiguration debug = TestProjects.configs(project).get(0);
		set(debug, "target_mcu", "STM32UNKNOWN"); //$NON-NLS-1$ //$NON-NLS-2$
		set(debug, "target_cpuid", "CM4"); //$NON-NLS-1$ //$NON-NLS-2$
		set(debug, "target_coreid", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		fDialog = open(project);
		FieldEditor[] editors = showCategory(fDialog, 1);
		// An MCU the tab does not know leaves both combos empty, yet storing the editors keeps the
		// preset CPU and core ids.
		assertEquals(0, combos().get(2).getItemCount());
		assertEquals(0, combos().get(3).getItemCount());
		// as a host page stores its field editors on OK
		for (FieldEditor editor : editors) {
			editor.store();
		}
		assertEquals("CM4", value(debug, "target_cpuid")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("0", value(debug, "target_coreid")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

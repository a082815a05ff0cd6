/*
 * Drives the Toolchain Manager preference page through its real widgets and checks both the table
 * it shows and the registry and p2 state behind it. openPage stores the dialog in fDialog, and
 * tearDown closes it and resets the repository property, the resolve cache, every local toolchain
 * and the workspace default, so each test starts from the same state. The helpers read the
 * toolchain table by column: column 1 holds the name and column 2 the state. They reach the page's
 * private viewers and buttons by reflection through Ui.field. Repository rows arrive after the
 * page opens, so tests spin the event loop with Ui.waitUntil before they assert.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

/**
 * The Toolchain Manager page, opened in a preference dialog the way Window > Preferences does, with
 * the stand-in repository (two installed toolchains, one required by the product unit, two versions of
 * an available one, one of another type, and an LLVM unit).
 */
public class ToolchainManagerPageTest {

	/**
	 * Prefix of a full qualified toolchain id; a version is appended to it, as in GNU +
	 * "12.3.rel1".
	 */
	static final String GNU = "com.st.stm32cube.ide.mcu.externaltools.gnu-tools-for-mcu."; //$NON-NLS-1$

	/**
	 * Set by openPage and closed in tearDown; it stays null when a test fails before opening the
	 * page.
	 */
	private PreferenceDialog fDialog;

	/**
	 * The dialog is closed first, then the repository property and the cached resolution are
	 * cleared, so the next page resolves against the default repository. Local toolchains and the
	 * workspace default are removed so later tests see only the bundled default.
	 */
	@After
	public void tearDown() throws Exception {
		if (fDialog != null) {
			fDialog.close();
		}
		System.clearProperty(P2Utils.REPOSITORY_PROPERTY);
		P2Utils.clearResolveModalCache();
		ToolChainRegistry registry = ToolChainRegistry.getInstance();
		registry.getToolChains().stream().filter(IToolChainInfo::isLocal).forEach(registry::removeLocalToolChain);
		registry.setWorkspaceConfiguredToolChainId(null);
	}

	/**
	 * With blockOnOpen false, open returns at once and the test keeps running on the UI thread.
	 * The selected page's control is the root that Ui.button searches.
	 */
	private Control openPage() {
		fDialog = PreferencesUtil.createPreferenceDialogOn(null, MCUToolchainManagerPreferencePage.PAGE_ID, null, null);
		fDialog.setBlockOnOpen(false);
		fDialog.open();
		return ((IPreferencePage) fDialog.getSelectedPage()).getControl();
	}

	/**
	 * The field is read by name; a missing field fails the test with an AssertionError.
	 */
	private TableViewer viewer(String name) {
		return Ui.field(fDialog.getSelectedPage(), name);
	}

	/** Name and state of each row of the toolchain table */
	private Map<String, String> rows() {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so building this map
		// also checks that each name appears only once.
		return Arrays.stream(viewer("fToolchainsViewer").getTable().getItems())
				.collect(Collectors.toMap(item -> item.getText(1), item -> item.getText(2)));
	}

	/**
	 * Returns the element bound to the row, not its text; orElseThrow throws
	 * NoSuchElementException when no row has that name.
	 */
	private Object row(String name) {
		return Arrays.stream(viewer("fToolchainsViewer").getTable().getItems()).filter(i -> i.getText(1).equals(name))
				.map(TableItem::getData).findFirst().orElseThrow();
	}

	private void select(String name) {
		viewer("fToolchainsViewer").setSelection(new StructuredSelection(row(name)));
	}

	/**
	 * The wait ends when Reload is enabled again, which the tests take as the end of the reload.
	 */
	private void reload(Control page) {
		Ui.click(Ui.button(page, "Reload")); //$NON-NLS-1$
		Ui.waitUntil("the toolchain list", () -> Ui.button(page, "Reload").isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void listsEachToolchainOnceWithItsStateAndGuardsTheRequiredOne() {
		Control page = openPage();
		// Repository rows show up only after the page has opened, so the asserts wait for the
		// first Available state.
		Ui.waitUntil("the available toolchains", () -> rows().containsValue("Available")); //$NON-NLS-1$ //$NON-NLS-2$
		Map<String, String> rows = rows();
		// 13.3, 12.3, 11.3 and Arm 14.2 give four rows, so the two versions of 11.3 share a single
		// row.
		assertEquals(4, rows.size());
		assertTrue(rows.get("GNU Tools for MCU (13.3.rel1)").startsWith("Installed with ")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Installed", rows.get("GNU Tools for MCU (12.3.rel1)")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Available", rows.get("GNU Tools for MCU (11.3.rel1)")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Available", rows.get("Arm GNU Toolchain (14.2.rel1)")); //$NON-NLS-1$ //$NON-NLS-2$
		// the newest unit of an id that is not installed is the one offered
		assertEquals("1.1.0", ((org.eclipse.equinox.p2.metadata.IInstallableUnit) row("GNU Tools for MCU (11.3.rel1)")) //$NON-NLS-1$ //$NON-NLS-2$
				.getVersion().toString());

		select("GNU Tools for MCU (13.3.rel1)"); //$NON-NLS-1$
		assertFalse(Ui.button(page, "Uninstall").isEnabled()); //$NON-NLS-1$
		select("GNU Tools for MCU (12.3.rel1)"); //$NON-NLS-1$
		assertTrue(Ui.button(page, "Uninstall").isEnabled()); //$NON-NLS-1$
		select("Arm GNU Toolchain (14.2.rel1)"); //$NON-NLS-1$
		assertTrue(Ui.button(page, "Install").isEnabled()); //$NON-NLS-1$
	}

	@Test
	public void setDefaultPersistsAndRestoreDefaultsFallsBackToTheBundledToolchain() {
		Control page = openPage();
		ToolChainRegistry registry = ToolChainRegistry.getInstance();
		select("GNU Tools for MCU (12.3.rel1)"); //$NON-NLS-1$
		Ui.click(Ui.button(page, "Set Default")); //$NON-NLS-1$
		// Set Default writes the workspace setting at once, without Apply or OK. The button is
		// then disabled because the selected row is already the default.
		assertEquals(GNU + "12.3.rel1", registry.getWorkspaceConfiguredToolChain().get().getFullQualifiedId()); //$NON-NLS-1$
		assertFalse(Ui.button(page, "Set Default").isEnabled()); //$NON-NLS-1$

		// Clearing the setting leaves the wrapper pointing at the bundled 13.3 toolchain.
		Ui.click(Ui.button(page, "Restore Defaults")); //$NON-NLS-1$
		assertFalse(registry.getWorkspaceConfiguredToolChain().isPresent());
		assertEquals(GNU + "13.3.rel1", //$NON-NLS-1$
				com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo.getInstance().getWrappedInfo()
						.getFullQualifiedId());
	}

	@Test
	public void installAndUninstallChangeTheInstalledStateThatReloadShows() {
		Control page = openPage();
		// The Arm row exists only once the list has loaded, so selecting it must wait.
		Ui.waitUntil("the toolchain list", () -> Ui.button(page, "Reload").isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
		select("Arm GNU Toolchain (14.2.rel1)"); //$NON-NLS-1$
		Ui.click(Ui.button(page, "Install")); //$NON-NLS-1$
		reload(page);
		assertEquals("Installed", rows().get("Arm GNU Toolchain (14.2.rel1)")); //$NON-NLS-1$ //$NON-NLS-2$
		// Installing changes the state of the existing row instead of adding a new one.
		assertEquals(4, rows().size());

		// the uninstalled default gives way to the bundled one, as on a freshly opened page
		select("Arm GNU Toolchain (14.2.rel1)"); //$NON-NLS-1$
		// Making the row the default before uninstalling it checks that no stale default survives.
		// Afterwards Restore Defaults stays disabled.
		Ui.click(Ui.button(page, "Set Default")); //$NON-NLS-1$
		Ui.click(Ui.button(page, "Uninstall")); //$NON-NLS-1$
		reload(page);
		assertEquals("Available", rows().get("Arm GNU Toolchain (14.2.rel1)")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(Ui.button(page, "Restore Defaults").isEnabled()); //$NON-NLS-1$
		// The p2 installation itself is queried, not just the table.
		assertFalse(P2Utils.isIUInstalled("com.st.stm32cube.ide.mcu.externaltools.arm-gnu-toolchain.14.2.rel1", null, //$NON-NLS-1$
				new NullProgressMonitor()));
	}

	@Test
	public void unreadableRepositoryShowsTheNetworkErrorAndKeepsTheInstalledToolchains() {
		// The resolve cache is cleared so the page cannot reuse an earlier successful read.
		System.setProperty(P2Utils.REPOSITORY_PROPERTY, "/nonexistent/repository.units"); //$NON-NLS-1$
		P2Utils.clearResolveModalCache();
		// A one-element array lets the lambda hand the title back to the test.
		String[] title = new String[1];
		// The driver is registered before the page opens, because the error dialog appears while
		// the page loads.
		Ui.whenOpen(MessageDialog.class, dialog -> {
			title[0] = dialog.getShell().getText();
			dialog.close();
		});
		Control page = openPage();
		Ui.waitUntil("the network error", () -> title[0] != null); //$NON-NLS-1$
		assertEquals("Network Error", title[0]); //$NON-NLS-1$
		// Rows whose state starts with "Installed with" are filtered out, so only the plain
		// installed 12.3 row should remain.
		assertEquals(Map.of("GNU Tools for MCU (12.3.rel1)", "Installed"), //$NON-NLS-1$ //$NON-NLS-2$
				rows().entrySet().stream().filter(e -> !e.getValue().startsWith("Installed with")) //$NON-NLS-1$
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

		// the progress row is gone and Reload tries the repository again
		Ui.waitUntil("Reload after the error", () -> Ui.button(page, "Reload").isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(Ui.<Control> field(fDialog.getSelectedPage(), "fProgressComp").getVisible()); //$NON-NLS-1$
		// With the property cleared, the reload reads the default repository again.
		System.clearProperty(P2Utils.REPOSITORY_PROPERTY);
		reload(page);
		assertEquals("Available", rows().get("Arm GNU Toolchain (14.2.rel1)")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void llvmButtonTogglesTheUnitByItsState() {
		openPage();
		TableViewer llvm = viewer("fLLvmViewer"); //$NON-NLS-1$
		// The LLVM unit has its own viewer, which fills asynchronously.
		Ui.waitUntil("the LLVM unit", () -> llvm.getTable().getItemCount() == 1); //$NON-NLS-1$
		Button button = Ui.field(fDialog.getSelectedPage(), "fMultiActionLLVMButton"); //$NON-NLS-1$
		llvm.setSelection(new StructuredSelection(llvm.getElementAt(0)));
		assertEquals("ST Arm Clang (19.1.6)", llvm.getTable().getItem(0).getText(0)); //$NON-NLS-1$
		assertEquals("Install", button.getText()); //$NON-NLS-1$
		// Each click flips both the button label and the state cell in column 1 at once, without a
		// reload.
		Ui.click(button);
		assertEquals("Uninstall", button.getText()); //$NON-NLS-1$
		assertEquals("Installed", llvm.getTable().getItem(0).getText(1)); //$NON-NLS-1$
		Ui.click(button);
		assertEquals("Install", button.getText()); //$NON-NLS-1$
		assertEquals("Available", llvm.getTable().getItem(0).getText(1)); //$NON-NLS-1$
	}

	@Test
	public void localToolchainIsAddedEditedMadeDefaultAndRemoved() throws IOException {
		Control page = openPage();
		// Builds a folder whose tools carry the given prefix.
		Path folder = LocalToolChainWizardPageTest.toolchainFolder("arm-none-eabi-"); //$NON-NLS-1$
		// The wizard is modal, so its driver must be registered before the click. The first Text
		// is the name and the third is the location.
		Ui.whenOpen(WizardDialog.class, dialog -> {
			Ui.find(dialog.getShell(), Text.class, t -> true).setText("My GCC"); //$NON-NLS-1$
			Ui.findAll(dialog.getShell(), Text.class, t -> true).get(2).setText(folder.toString());
			Ui.click(Ui.button(dialog.getShell(), "&Finish")); //$NON-NLS-1$
		});
		Ui.click(Ui.button(page, "Add Local...")); //$NON-NLS-1$
		assertEquals("Local", rows().get("My GCC")); //$NON-NLS-1$ //$NON-NLS-2$
		// After adding, the new row is left selected.
		IToolChainInfo info = (IToolChainInfo) viewer("fToolchainsViewer").getStructuredSelection().getFirstElement(); //$NON-NLS-1$
		assertEquals("My GCC", info.getName()); //$NON-NLS-1$

		Path other = LocalToolChainWizardPageTest.toolchainFolder(""); //$NON-NLS-1$
		// When editing, the name field is disabled. Setting the second Text to empty yields the
		// empty prefix asserted below.
		Ui.whenOpen(WizardDialog.class, dialog -> {
			assertFalse(Ui.find(dialog.getShell(), Text.class, t -> true).isEnabled());
			Ui.findAll(dialog.getShell(), Text.class, t -> true).get(1).setText(""); //$NON-NLS-1$
			Ui.findAll(dialog.getShell(), Text.class, t -> true).get(2).setText(other.toString());
			Ui.click(Ui.button(dialog.getShell(), "&Finish")); //$NON-NLS-1$
		});
		Ui.click(Ui.button(page, "Edit Local...")); //$NON-NLS-1$
		// the page shows the same object, which the edit changed
		assertEquals(other.toString(), info.getLocation());
		assertEquals("", info.getPrefix()); //$NON-NLS-1$

		Ui.click(Ui.button(page, "Set Default")); //$NON-NLS-1$
		assertEquals(info, ToolChainRegistry.getInstance().getWorkspaceConfiguredToolChain().get());
		// Answers Yes to the removal confirmation.
		Ui.whenOpen(MessageDialog.class, dialog -> Ui.click(Ui.button(dialog.getShell(), "&Yes"))); //$NON-NLS-1$
		Ui.click(Ui.button(page, "Remove...")); //$NON-NLS-1$
		assertNull(rows().get("My GCC")); //$NON-NLS-1$
		assertFalse(ToolChainRegistry.getInstance().getToolChainInfo("My GCC").isPresent()); //$NON-NLS-1$
		// Removing the local default also clears the workspace setting.
		assertFalse(ToolChainRegistry.getInstance().getWorkspaceConfiguredToolChain().isPresent());
	}
}

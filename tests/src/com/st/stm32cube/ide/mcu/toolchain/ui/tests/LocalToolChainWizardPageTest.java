/*
 * Drives the local toolchain wizard through a WizardDialog that does not block, and reads the
 * page's error message after each edit. The first test fills name, prefix and location one at a
 * time and walks through the messages in order: empty, reserved, duplicate, bad prefix, empty
 * location, then missing applications, until the page is complete and saves. The second test opens
 * the wizard on an existing toolchain. tearDown closes the dialog and removes every local
 * toolchain from the shared registry, so no test sees entries left by another.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.ui.preferences.LocalToolChainWizard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * The checks of the local toolchain wizard page, in the order the page makes them.
 */
public class LocalToolChainWizardPageTest {

	private WizardDialog fDialog;

	/**
	 * @return a new folder holding the six applications a toolchain needs, with this prefix
	 */
	static Path toolchainFolder(String prefix) throws IOException {
		// Creates six empty files named prefix + application, for example "arm-none-eabi-gcc" for
		// the prefix "arm-none-eabi-".
		Path folder = Files.createTempDirectory("toolchain"); //$NON-NLS-1$
		for (String app : new String[] { "gcc", "objcopy", "objdump", "addr2line", "nm", "gdb" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			Files.createFile(folder.resolve(prefix + app));
		}
		return folder;
	}

	@After
	public void tearDown() {
		fDialog.close();
		ToolChainRegistry registry = ToolChainRegistry.getInstance();
		// Every local toolchain is removed, which includes "Taken" and the ones the tests save,
		// because the registry instance outlives each test.
		registry.getToolChains().stream().filter(IToolChainInfo::isLocal).forEach(registry::removeLocalToolChain);
	}

	private List<Text> open(LocalToolChainWizard wizard) {
		fDialog = new WizardDialog(null, wizard);
		fDialog.setBlockOnOpen(false);
		fDialog.open();
		// Returns every Text in the shell in widget order; the tests take index 0 as the name, 1
		// as the prefix and 2 as the location.
		return Ui.findAll(fDialog.getShell(), Text.class, t -> true);
	}

	@Test
	public void eachCheckShowsItsMessageUntilTheToolchainIsComplete() throws IOException {
		// Registers "Taken" so that the uniqueness check below has a name to collide with.
		ToolChainRegistry.getInstance().addLocalToolChain("Taken", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		LocalToolChainWizard wizard = new LocalToolChainWizard();
		List<Text> fields = open(wizard);
		IWizardPage page = wizard.getPages()[0];
		assertEquals("Give the toolchain a name", page.getErrorMessage()); //$NON-NLS-1$
		// Even with a leading space, a name under this id prefix is expected to be reported as
		// reserved.
		fields.get(0).setText(" com.st.stm32cube.ide.mine"); //$NON-NLS-1$
		assertEquals("Name is reserved", page.getErrorMessage()); //$NON-NLS-1$
		fields.get(0).setText("Taken"); //$NON-NLS-1$
		assertEquals("Name must be unique", page.getErrorMessage()); //$NON-NLS-1$
		fields.get(0).setText("New"); //$NON-NLS-1$
		fields.get(1).setText("arm-none-eabi"); //$NON-NLS-1$
		assertEquals("Prefix must end with a dash (-)", page.getErrorMessage()); //$NON-NLS-1$
		fields.get(1).setText("arm-none-eabi-"); //$NON-NLS-1$
		assertEquals("Location cannot be empty", page.getErrorMessage()); //$NON-NLS-1$

		Path folder = toolchainFolder("arm-none-eabi-"); //$NON-NLS-1$
		// Removes two of the six applications. The expected message lists the missing names
		// sorted, with gdb before nm.
		Files.delete(folder.resolve("arm-none-eabi-nm")); //$NON-NLS-1$
		Files.delete(folder.resolve("arm-none-eabi-gdb")); //$NON-NLS-1$
		fields.get(2).setText(folder.toString());
		assertEquals("The following toolchain applications are missing: arm-none-eabi-gdb, arm-none-eabi-nm", //$NON-NLS-1$
				page.getErrorMessage());
		assertFalse(page.isPageComplete());

		Files.createFile(folder.resolve("arm-none-eabi-nm")); //$NON-NLS-1$
		Files.createFile(folder.resolve("arm-none-eabi-gdb")); //$NON-NLS-1$
		// The files exist again, and the same location is set once more so that the page repeats
		// its check of the folder.
		fields.get(2).setText(folder.toString());
		assertNull(page.getErrorMessage());
		assertTrue(page.isPageComplete());
		IToolChainInfo info = wizard.save();
		assertEquals(info, ToolChainRegistry.getInstance().getToolChainInfo("New").get()); //$NON-NLS-1$
	}

	@Test
	public void editingKeepsTheNameAndSkipsTheUniquenessCheck() throws IOException {
		Path folder = toolchainFolder("arm-none-eabi-"); //$NON-NLS-1$
		IToolChainInfo info = ToolChainRegistry.getInstance().addLocalToolChain("Mine", "arm-none-eabi-", //$NON-NLS-1$ //$NON-NLS-2$
				folder.toString());
		// Opening the wizard on an existing toolchain puts it in edit mode. "Mine" is already in
		// the registry, yet the page is expected to be complete, so the uniqueness check must not
		// run here.
		LocalToolChainWizard wizard = new LocalToolChainWizard(info);
		List<Text> fields = open(wizard);
		assertFalse(fields.get(0).isEnabled());
		assertEquals("Mine", fields.get(0).getText()); //$NON-NLS-1$
		assertTrue(wizard.getPages()[0].isPageComplete());
	}
}

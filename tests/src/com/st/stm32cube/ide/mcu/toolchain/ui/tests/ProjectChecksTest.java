/*
 * Tests the checks that flag projects whose build configurations name a toolchain that is not
 * installed, and the resolution dialog those checks open. TestProjects.create gives one toolchain
 * id per configuration, Debug first and Release second, where MISSING is never installed and
 * WORKSPACE resolves to the workspace default. Each dialog is driven through onDialog, which
 * registers a Ui.whenOpen handler before running the trigger that opens it. tearDown deletes the
 * projects and local toolchains so every test starts from the installed toolchains only.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.ProjectSettingsResolutionDialog;
import com.st.stm32cube.ide.mcu.toolchain.ui.startup.ToolchainSettingValidator;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;
import org.junit.After;
import org.junit.Test;

/**
 * The checks that projects use an installed toolchain, with the resolution dialog the registry's UI
 * provider opens in the workbench.
 */
public class ProjectChecksTest {

	/**
	 * Installed toolchain ids are this prefix plus a version, as in GNU + "12.3.rel1".
	 */
	private static final String GNU = ToolchainManagerPageTest.GNU;
	/**
	 * The id of the workspace default; a configuration naming it counts as installed, so only
	 * MISSING configurations are reported.
	 */
	private static final String WORKSPACE = WorkspaceConfiguredToolChainInfo.ID;

	@After
	public void tearDown() throws Exception {
		TestProjects.deleteAll();
		ToolChainRegistry registry = ToolChainRegistry.getInstance();
		registry.getToolChains().stream().filter(IToolChainInfo::isLocal).forEach(registry::removeLocalToolChain);
	}

	/**
	 * Picks a toolchain in the dialog's combo for the configuration, as a user does.
	 */
	static void pick(ProjectSettingsResolutionDialog dialog, IConfiguration config, String toolchainName) {
		// The tree viewer is read by reflection; column 1 of a configuration row holds the
		// toolchain cell editor.
		TreeViewer viewer = Ui.field(dialog, "fTreeViewer"); //$NON-NLS-1$
		viewer.editElement(config, 1);
		// Flushing lets the cell editor's combo be created and shown before it is searched for;
		// the visible CCombo is the one being edited.
		Ui.flush();
		CCombo combo = Ui.find(viewer.getTree(), CCombo.class, CCombo::isVisible);
		combo.select(combo.indexOf(toolchainName));
		combo.notifyListeners(SWT.Selection, new Event());
		// the focus leaving the combo, which the dialog asks for, commits the pick
		combo.notifyListeners(SWT.FocusOut, new Event());
	}

	static Button ok(ProjectSettingsResolutionDialog dialog) {
		return Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL);
	}

	/**
	 * Runs the driver on the resolution dialog when it opens, and waits for it.
	 */
	static void onDialog(Consumer<ProjectSettingsResolutionDialog> driver, Runnable trigger) {
		boolean[] seen = new boolean[1];
		RuntimeException[] failure = new RuntimeException[1];
		// Registered before the trigger runs, because the trigger may not return until the dialog
		// has closed again.
		Ui.whenOpen(ProjectSettingsResolutionDialog.class, dialog -> {
			seen[0] = true;
			try {
				driver.accept(dialog);
			} catch (RuntimeException e) {
				// a failing driver closes the dialog, so that the test ends with its error
				failure[0] = e;
				dialog.close();
			}
		});
		trigger.run();
		Ui.waitUntil("the resolution dialog", () -> seen[0]); //$NON-NLS-1$
		// A driver error caught in the handler is rethrown on the test's own thread once the
		// trigger has returned.
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	@Test
	public void startupCheckMarksTheProjectsAndTheirMarkersFollowTheDialogsOk() throws Exception {
		// Debug names a missing toolchain and Release the workspace default; the second project is
		// the other way round.
		IProject project = TestProjects.create("startup", ToolChain.MCU_GCC, false, TestProjects.MISSING, WORKSPACE); //$NON-NLS-1$
		IProject unresolved = TestProjects.create("unresolved", ToolChain.MCU_GCC, false, WORKSPACE, TestProjects.MISSING); //$NON-NLS-1$
		// Rows list each project's text, then each configuration row as its column 0 and column 2
		// joined by " | ", in tree order.
		List<String> rows = new ArrayList<>();
		onDialog(dialog -> {
			TreeViewer viewer = Ui.field(dialog, "fTreeViewer"); //$NON-NLS-1$
			Arrays.stream(viewer.getTree().getItems()).forEach(item -> {
				rows.add(item.getText(0));
				Arrays.stream(item.getItems()).forEach(child -> rows.add(child.getText(0) + " | " + child.getText(2))); //$NON-NLS-1$
			});
			// Only the first project's Debug is resolved; the second project's missing Release is
			// left as it is.
			pick(dialog, TestProjects.configs(project).get(0), "GNU Tools for MCU (12.3.rel1)"); //$NON-NLS-1$
			Ui.click(ok(dialog));
		}, () -> new ToolchainSettingValidator().earlyStartup());
		// the active configuration is the one a build needs
		assertEquals(List.of("startup", "Debug * | Selected toolchain is not installed (required)", "unresolved", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"Release | Selected toolchain is not installed"), rows); //$NON-NLS-1$
		// After OK the resolved project loses its marker while the other keeps it, since its
		// Release still names a missing toolchain.
		assertFalse(TestProjects.hasMarker(project));
		assertTrue(TestProjects.hasMarker(unresolved));
	}

	@Test
	public void markerFollowsWhetherEveryConfigurationUsesAnInstalledToolchain() throws Exception {
		// The second project uses the plain GNU tool chain and is given no toolchain ids.
		IProject project = TestProjects.create("marker", ToolChain.MCU_GCC, false, WORKSPACE, TestProjects.MISSING); //$NON-NLS-1$
		IProject other = TestProjects.create("other", ToolChain.GNU, false); //$NON-NLS-1$
		// With both flags false the check returns true even though a project is invalid, and no
		// dialog is handled here; it still sets the markers asserted below.
		assertTrue(ToolChainHelper.validateAllProjects(false, false));
		assertTrue(TestProjects.hasMarker(project));
		assertFalse(TestProjects.hasMarker(other));
		// The marker sits on the project itself (depth zero), is an error, and its message ends
		// with the failing configuration's name.
		IMarker marker = project.findMarkers(ToolChainHelper.INVALID_TOOLCHAIN_MARKER, false, IResource.DEPTH_ZERO)[0];
		assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, -1));
		assertTrue(marker.getAttribute(IMarker.MESSAGE, "").endsWith("Release")); //$NON-NLS-1$ //$NON-NLS-2$

		// Giving Release an installed toolchain makes every configuration valid, so the next check
		// passes and removes the marker.
		BuildSetupUtilities.setToolchain(TestProjects.configs(project).get(1),
				ToolChainRegistry.getInstance().getToolChainInfo(GNU + "12.3.rel1").get()); //$NON-NLS-1$
		assertTrue(ToolChainHelper.validateProject(project, TestProjects.configs(project), true, true));
		assertFalse(TestProjects.hasMarker(project));
	}

	@Test
	public void okNeedsEveryRequiredConfigurationAndWritesTheChosenToolchains() throws Exception {
		// Both configurations name a missing toolchain, but only Debug is passed to the check,
		// which makes Debug required and Release optional.
		IProject project = TestProjects.create("resolve", ToolChain.MCU_GCC, false, TestProjects.MISSING, TestProjects.MISSING); //$NON-NLS-1$
		List<IConfiguration> configs = TestProjects.configs(project);
		// a local toolchain may take an installed one's name; the installed one is picked
		ToolChainRegistry.getInstance().addLocalToolChain("GNU Tools for MCU (12.3.rel1)", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// States hold whether OK is enabled before any pick, after picking for Release only, and
		// after picking for Debug too.
		boolean[] states = new boolean[3];
		boolean[] result = new boolean[1];
		onDialog(dialog -> {
			states[0] = ok(dialog).isEnabled();
			pick(dialog, configs.get(1), "GNU Tools for MCU (12.3.rel1)"); //$NON-NLS-1$
			states[1] = ok(dialog).isEnabled();
			pick(dialog, configs.get(0), "GNU Tools for MCU (13.3.rel1)"); //$NON-NLS-1$
			states[2] = ok(dialog).isEnabled();
			Ui.click(ok(dialog));
		}, () -> result[0] = ToolChainHelper.validateProject(project, configs.subList(0, 1), true, true));
		assertFalse("only the optional configuration is resolved", states[0] || states[1]); //$NON-NLS-1$
		assertTrue(states[2]);
		assertTrue(result[0]);
		// reread reads the configurations from the project's file, so these ids prove the picks
		// were saved, not only held in memory.
		assertEquals(GNU + "13.3.rel1", ToolChainHelper.getToolChainId(TestProjects.reread(project, 0))); //$NON-NLS-1$
		assertEquals(GNU + "12.3.rel1", ToolChainHelper.getToolChainId(TestProjects.reread(project, 1))); //$NON-NLS-1$
	}

	@Test
	public void toolchainAddedThroughTheManagerButtonEnablesOk() throws Exception {
		// Debug names "LocalGCC", which does not exist until the handler below adds it; Release
		// uses the workspace default.
		IProject project = TestProjects.create("manager", ToolChain.MCU_GCC, false, "LocalGCC", WORKSPACE); //$NON-NLS-1$ //$NON-NLS-2$
		boolean[] states = new boolean[2];
		onDialog(dialog -> {
			states[0] = ok(dialog).isEnabled();
			// Nested handler for the preference dialog the manager button opens: it adds the
			// missing local toolchain while the dialog is open and waits until Reload is enabled
			// before closing it.
			Ui.whenOpen(PreferenceDialog.class, manager -> {
				ToolChainRegistry.getInstance().addLocalToolChain("LocalGCC", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Ui.waitUntil("the toolchain list", () -> Ui.button(manager.getShell(), "Reload").isEnabled()); //$NON-NLS-1$ //$NON-NLS-2$
				manager.close();
			});
			Ui.click(Ui.button(dialog.getShell(), "Open Toolchain Manager...")); //$NON-NLS-1$
			// Read after the manager closes: the dialog has taken in the new toolchain, so Debug
			// now resolves and OK is enabled.
			states[1] = ok(dialog).isEnabled();
			Ui.click(ok(dialog));
		}, () -> ToolChainHelper.validateProject(project, TestProjects.configs(project).subList(0, 1), true, true));
		assertFalse(states[0]);
		assertTrue(states[1]);
		assertFalse(TestProjects.hasMarker(project));
	}

	@Test
	public void quickFixOpensTheDialogAndDeletesTheMarkerOnceTheProjectIsValid() throws Exception {
		IProject project = TestProjects.create("quickfix", ToolChain.MCU_GCC, false, TestProjects.MISSING, WORKSPACE); //$NON-NLS-1$
		// Run with both flags false and outside onDialog, this check sets the marker the quick fix
		// needs.
		ToolChainHelper.validateProject(project, TestProjects.configs(project), false, false);
		IMarker marker = project.findMarkers(ToolChainHelper.INVALID_TOOLCHAIN_MARKER, false, IResource.DEPTH_ZERO)[0];
		IMarkerResolution[] resolutions = IDE.getMarkerHelpRegistry().getResolutions(marker);
		assertEquals(1, resolutions.length);
		assertEquals("Change toolchain settings", resolutions[0].getLabel()); //$NON-NLS-1$
		// of the markers selected with it, only the invalid toolchain ones are offered the same fix
		IFile source = project.getFile("main.c"); //$NON-NLS-1$
		source.create(new ByteArrayInputStream(new byte[0]), true, null);
		IMarker problem = source.createMarker(IMarker.PROBLEM);
		assertArrayEquals(new IMarker[] { marker },
				((WorkbenchMarkerResolution) resolutions[0]).findOtherMarkers(new IMarker[] { problem, marker }));

		// Cancel writes nothing, so the marker stays; the second run picks a toolchain and its OK
		// deletes the marker.
		onDialog(dialog -> Ui.click(Ui.button(dialog.getShell(), IDialogConstants.CANCEL_LABEL)), () -> resolutions[0].run(marker));
		assertTrue(TestProjects.hasMarker(project));
		onDialog(dialog -> {
			pick(dialog, TestProjects.configs(project).get(0), "GNU Tools for MCU (12.3.rel1)"); //$NON-NLS-1$
			Ui.click(ok(dialog));
		}, () -> resolutions[0].run(marker));
		assertFalse(TestProjects.hasMarker(project));
	}

	@Test
	public void debugLaunchPassesValidToolchainsAndStopsOthers() throws Exception {
		// Debug is invalid and Release valid; the second project uses the plain GNU tool chain.
		IProject project = TestProjects.create("launch", ToolChain.MCU_GCC, false, TestProjects.MISSING, WORKSPACE); //$NON-NLS-1$
		TestProjects.create("gnu", ToolChain.GNU, false); //$NON-NLS-1$
		// The group launch type only holds the project and build configuration attributes; the
		// working copy is never saved.
		ILaunchConfigurationWorkingCopy launch = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("org.eclipse.debug.core.groups.GroupLaunchConfigurationType") //$NON-NLS-1$
				.newInstance(null, "launch"); //$NON-NLS-1$
		launch.setAttribute(CDebugUtils.PROJECT_ATTR, "launch"); //$NON-NLS-1$
		launch.setAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR", //$NON-NLS-1$
				TestProjects.configs(project).get(1).getId());
		// The UI package's ToolChainHelper, named in full because the core one is imported;
		// pointing at the valid Release configuration passes without a dialog.
		assertTrue(com.st.stm32cube.ide.mcu.toolchain.ui.ToolChainHelper.validateDebugLaunch(launch, true, true));

		// without a build configuration id, the active (invalid) one is checked
		launch.removeAttribute("org.eclipse.cdt.launch.PROJECT_BUILD_CONFIG_ID_ATTR"); //$NON-NLS-1$
		boolean[] result = { true };
		onDialog(dialog -> Ui.click(Ui.button(dialog.getShell(), IDialogConstants.CANCEL_LABEL)),
				() -> result[0] = com.st.stm32cube.ide.mcu.toolchain.ui.ToolChainHelper.validateDebugLaunch(launch, true, true));
		assertFalse(result[0]);
		// With the first flag false the same invalid configuration passes, and no dialog is
		// handled.
		assertTrue(com.st.stm32cube.ide.mcu.toolchain.ui.ToolChainHelper.validateDebugLaunch(launch, false, true));

		// A project on the plain GNU tool chain is refused with an error dialog, whose handler
		// records its title and closes it.
		launch.setAttribute(CDebugUtils.PROJECT_ATTR, "gnu"); //$NON-NLS-1$
		String[] title = new String[1];
		Ui.whenOpen(MessageDialog.class, dialog -> {
			title[0] = dialog.getShell().getText();
			dialog.close();
		});
		assertFalse(com.st.stm32cube.ide.mcu.toolchain.ui.ToolChainHelper.validateDebugLaunch(launch, true, true));
		// The wait lets the error dialog open even if that happens after validateDebugLaunch has
		// returned.
		Ui.waitUntil("the launch error", () -> title[0] != null); //$NON-NLS-1$
		assertEquals("Launch Error", title[0]); //$NON-NLS-1$
	}
}

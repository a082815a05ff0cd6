/*
 * Tests the registry's rules: which toolchains it lists and how ids find them, what it keeps in
 * the plug-in's preferences, which toolchain the workspace default wraps, and how versions and
 * toolchains sort. Persistence is checked by building a second registry with restarted, which
 * reads what the shared singleton wrote. tearDown removes local toolchains and clears the
 * workspace choice, because the singleton outlives each test.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.armnone.ToolChainVersion;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the toolchain registry: what it lists, what it keeps across a restart, the defaults.
 */
public class ToolChainRegistryTest {

	private static final String GNU = ToolchainManagerPageTest.GNU;

	private final ToolChainRegistry fRegistry = ToolChainRegistry.getInstance();

	/**
	 * @return a registry that reads the plug-in's preferences afresh, as after a restart
	 */
	private static ToolChainRegistry restarted() throws ReflectiveOperationException {
		// The private no-argument constructor is called by reflection, so the new registry reads
		// the stored preferences afresh.
		Constructor<ToolChainRegistry> constructor = ToolChainRegistry.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	@After
	public void tearDown() {
		fRegistry.getToolChains().stream().filter(IToolChainInfo::isLocal).forEach(fRegistry::removeLocalToolChain);
		// Passing null clears the chosen workspace toolchain, so the next test sees the bundled
		// default.
		fRegistry.setWorkspaceConfiguredToolChainId(null);
	}

	@Test
	public void localToolchainsSurviveARestart() throws ReflectiveOperationException {
		IToolChainInfo info = fRegistry.addLocalToolChain("Local GCC", "arm-none-eabi-", "/opt/gcc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The update changes the same object rather than returning a new one, and the restarted
		// registry reads the new prefix and location.
		assertSame(info, fRegistry.updateLocalToolChain(info, "arm-", "/opt/gcc 2")); //$NON-NLS-1$ //$NON-NLS-2$
		IToolChainInfo read = restarted().getToolChainInfo("Local GCC").get(); //$NON-NLS-1$
		assertTrue(read.isLocal());
		assertEquals("arm-", read.getPrefix()); //$NON-NLS-1$
		assertEquals("/opt/gcc 2", read.getLocation()); //$NON-NLS-1$

		fRegistry.removeLocalToolChain(info);
		// Removal is stored too: a fresh registry no longer finds it.
		assertFalse(restarted().getToolChainInfo("Local GCC").isPresent()); //$NON-NLS-1$
	}

	@Test
	public void idsFindInstalledLocalAndWorkspaceToolchains() {
		IToolChainInfo local = fRegistry.addLocalToolChain("Mine", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A local toolchain is found by its name.
		assertSame(local, fRegistry.getToolChainInfo("Mine").get()); //$NON-NLS-1$
		// Installed ids are the prefix plus the version, and lookups return the same instance each
		// time; an uninstalled version such as 11.3.rel1 yields an empty Optional.
		IToolChainInfo installed = fRegistry.getToolChainInfo(GNU + "12.3.rel1").get(); //$NON-NLS-1$
		assertFalse(installed.isLocal());
		assertEquals("GNU Tools for MCU (12.3.rel1)", installed.getName()); //$NON-NLS-1$
		assertSame(installed, fRegistry.getToolChainInfo(GNU + "12.3.rel1").get()); //$NON-NLS-1$
		assertSame(WorkspaceConfiguredToolChainInfo.getInstance(),
				fRegistry.getToolChainInfo(WorkspaceConfiguredToolChainInfo.ID).get());
		assertFalse(fRegistry.getToolChainInfo(GNU + "11.3.rel1").isPresent()); //$NON-NLS-1$
	}

	@Test
	public void workspaceDefaultIsTheUsersChoiceElseTheBundledToolchain() throws ReflectiveOperationException {
		// With no choice stored, the workspace entry wraps the bundled default, here 13.3.rel1.
		IToolChainInfo bundled = fRegistry.getDefaultBundledToolChain();
		assertEquals(GNU + "13.3.rel1", bundled.getFullQualifiedId()); //$NON-NLS-1$
		assertFalse(fRegistry.getWorkspaceConfiguredToolChain().isPresent());
		assertSame(bundled, WorkspaceConfiguredToolChainInfo.getInstance().getWrappedInfo());

		IToolChainInfo chosen = fRegistry.getToolChainInfo(GNU + "12.3.rel1").get(); //$NON-NLS-1$
		// The choice is stored at once, as the restarted registry shows, and the workspace entry
		// follows it.
		fRegistry.setWorkspaceConfiguredToolChainId(chosen);
		assertEquals(chosen.getFullQualifiedId(),
				restarted().getWorkspaceConfiguredToolChain().get().getFullQualifiedId());
		assertSame(chosen, WorkspaceConfiguredToolChainInfo.getInstance().getWrappedInfo());

		// a chosen local toolchain that is removed no longer counts
		IToolChainInfo local = fRegistry.addLocalToolChain("Gone", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fRegistry.setWorkspaceConfiguredToolChainId(local);
		fRegistry.removeLocalToolChain(local);
		assertSame(bundled, WorkspaceConfiguredToolChainInfo.getInstance().getWrappedInfo());
	}

	@Test
	public void versionsAndToolchainsSortTheWayAPersonReadsThem() {
		// Versions compare part by part: 9 sorts before 13, rel1 before rel2, a version with a
		// suffix after the same one without, EMPTY before anything, and null parses to EMPTY.
		assertTrue(ToolChainVersion.create("9.2.1").compareTo(ToolChainVersion.create("13.3.rel1")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ToolChainVersion.create("12.3.rel1").compareTo(ToolChainVersion.create("12.3.rel2")) < 0); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ToolChainVersion.create("13.3.rel1").compareTo(ToolChainVersion.create("13.3")) > 0); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(ToolChainVersion.EMPTY.compareTo(ToolChainVersion.create("1")) < 0); //$NON-NLS-1$
		assertEquals(0, ToolChainVersion.create((String) null).compareTo(ToolChainVersion.EMPTY));

		fRegistry.addLocalToolChain("A local", "", "/opt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The workspace entry is left out; the rest sort by their natural order, which here puts
		// the local entry first, then the installed ones.
		List<String> names = fRegistry.getToolChains().stream()
				.filter(info -> !(info instanceof WorkspaceConfiguredToolChainInfo)).sorted()
				.map(IToolChainInfo::getName).collect(Collectors.toList());
		assertEquals(List.of("A local", "GNU Tools for MCU (12.3.rel1)", "GNU Tools for MCU (13.3.rel1)"), names); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}

package com.st.stm32cube.ide.mcu.toolchain.registry;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.UiProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The toolchains build configurations can use: the installed ones (the installed units that carry a
 * toolchain), the local ones the user added (kept in the plug-in's preferences), and the workspace
 * default. A local toolchain's id is its name.
 */
public final class ToolChainRegistry {

	private static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.toolchain.ui"; //$NON-NLS-1$
	private static final String LOCAL_TOOLCHAINS = "localToolchains"; //$NON-NLS-1$
	private static final String WORKSPACE_TOOLCHAIN = "workspaceToolchain"; //$NON-NLS-1$
	private static final String TOOLCHAIN_PROPERTY = "stm32cubeide_toolchain_v2"; //$NON-NLS-1$

	private static final ToolChainRegistry INSTANCE = new ToolChainRegistry();

	/** The infos of the installed toolchains met so far, by id, so that each stays the same object */
	private final Map<String, ToolChainInfo> fInstalled = new HashMap<>();
	/**
	 * Null until the first read from the preferences.
	 */
	private List<ToolChainInfo> fLocal;
	/**
	 * Not guarded by the lock. ToolChainHelper reads it when it reports invalid configurations.
	 */
	private UiProvider fUiProvider;

	private ToolChainRegistry() {
	}

	public static ToolChainRegistry getInstance() {
		return INSTANCE;
	}

	public UiProvider getUiProvider() {
		return fUiProvider;
	}

	/**
	 * Sets what reports configurations whose toolchain is not installed.
	 */
	public void setUiProvider(UiProvider provider) {
		fUiProvider = provider;
	}

	/**
	 * @return the installed and local toolchains and the workspace default
	 */
	public synchronized Set<IToolChainInfo> getToolChains() {
		// The order is installed, then local, then the workspace default. getToolChainInfo takes
		// the first match, so an installed id hides a local toolchain with the same name.
		Set<IToolChainInfo> infos = new LinkedHashSet<>(getInstalledToolChains().values());
		infos.addAll(getLocalToolChains());
		infos.add(WorkspaceConfiguredToolChainInfo.getInstance());
		return infos;
	}

	/**
	 * @return the toolchain with this full qualified id, the workspace default included
	 */
	public Optional<IToolChainInfo> getToolChainInfo(String id) {
		// Not synchronized itself, but getToolChains takes the lock.
		return getToolChains().stream().filter(info -> info.getFullQualifiedId().equals(id)).findFirst();
	}

	/**
	 * @return the installed toolchain that the product requires, or null
	 */
	public synchronized IToolChainInfo getDefaultBundledToolChain() {
		// Every requirement of the product units is tried against each installed toolchain unit.
		// The first toolchain that matches, in install order, wins.
		List<IRequirement> requirements = P2Utils.getProductIU(new NullProgressMonitor()).stream()
				.flatMap(iu -> iu.getRequirements().stream()).collect(Collectors.toList());
		return getInstalledToolChains().entrySet().stream()
				.filter(entry -> requirements.stream().anyMatch(req -> req.isMatch(entry.getKey())))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}

	/**
	 * @return the toolchain the user chose as workspace default, empty while there is none
	 */
	public Optional<IToolChainInfo> getWorkspaceConfiguredToolChain() {
		String id = getPreferences().get(WORKSPACE_TOOLCHAIN, null);
		// With no stored id, id is null and nothing matches. A stored id naming the workspace
		// default reads as none.
		return getToolChainInfo(id).filter(info -> !(info instanceof WorkspaceConfiguredToolChainInfo));
	}

	/**
	 * Stores the user's workspace default; null clears it.
	 */
	public void setWorkspaceConfiguredToolChainId(IToolChainInfo info) {
		IEclipsePreferences prefs = getPreferences();
		if (info == null) {
			prefs.remove(WORKSPACE_TOOLCHAIN);
		} else {
			prefs.put(WORKSPACE_TOOLCHAIN, info.getFullQualifiedId());
		}
		// If flush fails, the value still stays in the preference node in memory.
		flush(prefs);
	}

	public synchronized IToolChainInfo addLocalToolChain(String name, String prefix, String location) {
		// A name already in use is added again, and lookups by id then find the first one.
		ToolChainInfo info = newLocalToolChain(name, prefix, location);
		getLocalToolChains().add(info);
		saveLocalToolChains();
		return info;
	}

	public synchronized IToolChainInfo updateLocalToolChain(IToolChainInfo info, String prefix, String location) {
		((ToolChainInfo) info).update(prefix, location);
		saveLocalToolChains();
		return info;
	}

	public synchronized void removeLocalToolChain(IToolChainInfo info) {
		// Removal is by identity.
		getLocalToolChains().remove(info);
		saveLocalToolChains();
	}

	/**
	 * @return the info of each installed toolchain unit
	 */
	private Map<IInstallableUnit, IToolChainInfo> getInstalledToolChains() {
		Properties props = new Properties();
		props.setProperty(TOOLCHAIN_PROPERTY, "true"); //$NON-NLS-1$
		Map<IInstallableUnit, IToolChainInfo> infos = new LinkedHashMap<>();
		for (IInstallableUnit iu : P2Utils.getInstalledIU(props, new NullProgressMonitor())) {
			String id = iu.getProperty("stm32cubeide_toolchain_id_v2"); //$NON-NLS-1$
			String typeName = iu.getProperty("stm32cubeide_toolchain_name_v2"); //$NON-NLS-1$
			String version = iu.getProperty("stm32cubeide_toolchain_version_v2"); //$NON-NLS-1$
			// One info is created per id and then reused. For a later unit with the same id, a
			// different type name or version is not picked up. For example, type X with version
			// 13.3.rel1 gives the name "X (13.3.rel1)".
			infos.put(iu, fInstalled.computeIfAbsent(id, key -> new ToolChainInfo(id,
					String.format("%s (%s)", typeName, version), typeName, version, "arm-none-eabi-", "", false))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return infos;
	}

	/**
	 * @return the local toolchains, read from the preferences the first time: one line each, with
	 *         name, prefix and location separated by tabs
	 */
	private List<ToolChainInfo> getLocalToolChains() {
		if (fLocal == null) {
			fLocal = new ArrayList<>();
			// An empty preference gives one empty line, which has one field and is skipped.
			for (String line : getPreferences().get(LOCAL_TOOLCHAINS, "").split("\n")) { //$NON-NLS-1$ //$NON-NLS-2$
				// The -1 limit keeps trailing empty fields, so "a\tb\t" gives three fields with an
				// empty location.
				String[] fields = line.split("\t", -1); //$NON-NLS-1$
				// Lines with any other field count are dropped, so a name containing a tab is lost
				// on the next read.
				if (fields.length == 3) {
					fLocal.add(newLocalToolChain(fields[0], fields[1], fields[2]));
				}
			}
		}
		return fLocal;
	}

	/**
	 * @return a local toolchain: its name is also its id and type name, and it has no version
	 */
	private static ToolChainInfo newLocalToolChain(String name, String prefix, String location) {
		// The type name is the name itself, so a local toolchain sorts only against toolchains of
		// that name.
		return new ToolChainInfo(name, name, name, "", prefix, location, true); //$NON-NLS-1$
	}

	private void saveLocalToolChains() {
		IEclipsePreferences prefs = getPreferences();
		// This writes the format that getLocalToolChains reads back. A tab or newline inside a
		// field splits the line differently on reading.
		prefs.put(LOCAL_TOOLCHAINS, getLocalToolChains().stream()
				.map(info -> String.join("\t", info.getName(), info.getPrefix(), info.getLocation())) //$NON-NLS-1$
				.collect(Collectors.joining("\n"))); //$NON-NLS-1$
		flush(prefs);
	}

	private static IEclipsePreferences getPreferences() {
		// Instance scope keeps the values per workspace.
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	private static void flush(IEclipsePreferences prefs) {
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			MCULoggerPlugin.logException(PLUGIN_ID, e);
		}
	}
}

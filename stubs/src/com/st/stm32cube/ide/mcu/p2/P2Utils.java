/*
 * Stand-in for the provisioning front over p2. Its installable units are real p2 units, made with
 * p2's MetadataFactory from unit description files:
 *   unit <id> <version>      starts a unit, which provides itself
 *   property <key> <value>   a property of the unit
 *   requires <id>            a requirement on the unit with that id
 * The repository is p2/repository.units of this bundle, or the file or URL that the system property
 * com.st.stm32cube.ide.mcu.p2.repository names. The installed profile starts from
 * p2/installed.units and is kept in this bundle's state location; install and uninstall change it
 * there at once (no download, no restart).
 */
package com.st.stm32cube.ide.mcu.p2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public final class P2Utils {

	/** The system property naming the repository */
	public static final String REPOSITORY_PROPERTY = "com.st.stm32cube.ide.mcu.p2.repository"; //$NON-NLS-1$

	private static final String INSTALLED = "installed.units"; //$NON-NLS-1$

	/** The description lines of each unit read, to write the installed ones back */
	private static final Map<IInstallableUnit, String> DESCRIPTIONS = new ConcurrentHashMap<>();

	private static volatile Set<IInstallableUnit> sRepository;
	private static Set<IInstallableUnit> sInstalled;

	private P2Utils() {
	}

	/**
	 * @param props
	 *            properties a unit must have, with these values
	 * @param allVersions
	 *            whether every version of a unit is answered, or only the newest
	 * @return the repository's units with these properties
	 * @throws IUsNotFoundException
	 *             when the repository cannot be read
	 * @throws ProvisionException
	 *             when its content is not a unit description
	 */
	public static Set<IInstallableUnit> getInstallableUnits(Properties props, boolean allVersions,
			IProgressMonitor monitor) throws ProvisionException, IUsNotFoundException {
		Set<IInstallableUnit> units = select(getRepository(monitor), props);
		if (!allVersions) {
			units.removeIf(iu -> units.stream()
					.anyMatch(other -> other.getId().equals(iu.getId()) && other.getVersion().compareTo(iu.getVersion()) > 0));
		}
		return units;
	}

	public static Set<IInstallableUnit> getInstallableUnits(Properties props, IProgressMonitor monitor)
			throws ProvisionException, IUsNotFoundException {
		return getInstallableUnits(props, false, monitor);
	}

	/**
	 * Drops the repository read before, so that the next query reads it again.
	 */
	public static void clearResolveModalCache() {
		sRepository = null;
	}

	public static Set<IInstallableUnit> getInstalledIU(Properties props, IProgressMonitor monitor) {
		return select(getInstalled(), props);
	}

	/**
	 * @return the installed units with this id, of this version unless it is null
	 */
	public static Set<IInstallableUnit> getInstalledIU(String id, Version version, IProgressMonitor monitor) {
		return filter(getInstalled(),
				iu -> iu.getId().equals(id) && (version == null || version.equals(iu.getVersion())));
	}

	public static boolean isIUInstalled(String id, Version version, IProgressMonitor monitor) {
		return !getInstalledIU(id, version, monitor).isEmpty();
	}

	public static boolean isIUInstalled(IInstallableUnit iu, IProgressMonitor monitor) {
		return isIUInstalled(iu.getId(), iu.getVersion(), monitor);
	}

	/**
	 * @return the installed product units
	 */
	public static Set<IInstallableUnit> getProductIU(IProgressMonitor monitor) {
		return filter(getInstalled(),
				iu -> Boolean.parseBoolean(iu.getProperty(InstallableUnitDescription.PROP_TYPE_PRODUCT)));
	}

	/**
	 * @return the installed units that require this unit
	 */
	public static Set<IInstallableUnit> getFeatureFromIU(IInstallableUnit iu, IProgressMonitor monitor) {
		return filter(getInstalled(), unit -> unit.getRequirements().stream().anyMatch(req -> req.isMatch(iu)));
	}

	/**
	 * Installs the units, in place of any installed version of them. The flags of the provisioning
	 * front (background job, progress and restart prompts) have no part in the stand-in.
	 */
	public static synchronized void install(List<IInstallableUnit> ius, boolean flag1, boolean flag2, boolean flag3,
			IProgressMonitor monitor) throws ProvisionException {
		Set<IInstallableUnit> installed = getInstalled();
		for (IInstallableUnit iu : ius) {
			installed.removeIf(unit -> unit.getId().equals(iu.getId()));
			installed.add(iu);
		}
		saveInstalled();
	}

	public static synchronized void uninstall(List<IInstallableUnit> ius, boolean flag1, boolean flag2, boolean flag3,
			IProgressMonitor monitor) throws ProvisionException {
		for (IInstallableUnit iu : ius) {
			getInstalled().removeIf(unit -> unit.getId().equals(iu.getId()) && unit.getVersion().equals(iu.getVersion()));
		}
		saveInstalled();
	}

	private static Set<IInstallableUnit> select(Collection<IInstallableUnit> units, Properties props) {
		return filter(units, iu -> props.stringPropertyNames().stream()
				.allMatch(key -> props.getProperty(key).equals(iu.getProperty(key))));
	}

	private static synchronized Set<IInstallableUnit> filter(Collection<IInstallableUnit> units,
			Predicate<IInstallableUnit> predicate) {
		return units.stream().filter(predicate).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	private static Set<IInstallableUnit> getRepository(IProgressMonitor monitor)
			throws ProvisionException, IUsNotFoundException {
		Set<IInstallableUnit> repository = sRepository;
		if (repository == null) {
			String location = System.getProperty(REPOSITORY_PROPERTY);
			try {
				URL url = location == null ? bundle().getEntry("p2/repository.units") //$NON-NLS-1$
						: location.contains(":/") ? new URL(location) : new File(location).toURI().toURL(); //$NON-NLS-1$
				List<String> lines = read(url.openStream());
				monitor.beginTask("Fetching " + url, lines.size()); //$NON-NLS-1$
				repository = parse(lines, monitor);
				sRepository = repository;
				monitor.done();
			} catch (IOException e) {
				throw new IUsNotFoundException("Cannot read the repository " + location, e); //$NON-NLS-1$
			}
		}
		return repository;
	}

	private static synchronized Set<IInstallableUnit> getInstalled() {
		if (sInstalled == null) {
			try {
				File saved = getInstalledFile();
				sInstalled = parse(read(saved.isFile() ? Files.newInputStream(saved.toPath())
						: bundle().getEntry("p2/" + INSTALLED).openStream()), null); //$NON-NLS-1$
			} catch (IOException | ProvisionException e) {
				throw new IllegalStateException("Cannot read the installed units", e); //$NON-NLS-1$
			}
		}
		return sInstalled;
	}

	private static void saveInstalled() throws ProvisionException {
		StringBuilder text = new StringBuilder();
		for (IInstallableUnit iu : sInstalled) {
			text.append(DESCRIPTIONS.get(iu));
		}
		try {
			Files.writeString(getInstalledFile().toPath(), text);
		} catch (IOException e) {
			throw new ProvisionException(Status.error("Cannot save the installed units", e)); //$NON-NLS-1$
		}
	}

	private static File getInstalledFile() {
		return Platform.getStateLocation(bundle()).append(INSTALLED).toFile();
	}

	private static Bundle bundle() {
		return FrameworkUtil.getBundle(P2Utils.class);
	}

	private static List<String> read(InputStream in) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			return reader.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")) //$NON-NLS-1$
					.collect(Collectors.toList());
		}
	}

	private static Set<IInstallableUnit> parse(List<String> lines, IProgressMonitor monitor) throws ProvisionException {
		Set<IInstallableUnit> units = new LinkedHashSet<>();
		InstallableUnitDescription desc = null;
		List<IRequirement> reqs = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			String[] words = line.split(" ", 3); //$NON-NLS-1$
			if (words.length < 2 || (desc == null && !"unit".equals(words[0]))) { //$NON-NLS-1$
				throw new ProvisionException("Not a unit description: " + line); //$NON-NLS-1$
			}
			switch (words[0]) {
			case "unit": //$NON-NLS-1$
				add(units, desc, reqs, text);
				desc = new InstallableUnitDescription();
				desc.setId(words[1]);
				desc.setVersion(Version.create(words.length > 2 ? words[2] : "1.0.0")); //$NON-NLS-1$
				desc.addProvidedCapabilities(List.of(MetadataFactory
						.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, desc.getId(), desc.getVersion())));
				if (monitor != null) {
					monitor.subTask(words[1]);
				}
				break;
			case "property": //$NON-NLS-1$
				desc.setProperty(words[1], words.length > 2 ? words[2] : ""); //$NON-NLS-1$
				break;
			case "requires": //$NON-NLS-1$
				reqs.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, words[1],
						VersionRange.emptyRange, null, false, false));
				break;
			default:
				throw new ProvisionException("Not a unit description: " + line); //$NON-NLS-1$
			}
			text.append(line).append('\n');
			if (monitor != null) {
				monitor.worked(1);
			}
		}
		add(units, desc, reqs, text);
		return units;
	}

	private static void add(Set<IInstallableUnit> units, InstallableUnitDescription desc, List<IRequirement> reqs,
			StringBuilder text) {
		if (desc != null) {
			desc.setRequirements(reqs.toArray(new IRequirement[reqs.size()]));
			IInstallableUnit iu = MetadataFactory.createInstallableUnit(desc);
			units.add(iu);
			DESCRIPTIONS.put(iu, text.toString());
			reqs.clear();
			text.setLength(0);
		}
	}
}

/*
 * Stand-in for CDT's managed build information and project description: the configurations of a
 * project, kept in memory and written into the project's .cproject file (a properties file here:
 * configurations, then per configuration its tool chain, managed build flag and the option values
 * set on it).
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ManagedProject implements IManagedBuildInfo, IManagedProject, ICProjectDescription {

	private static final String FILE = ".cproject"; //$NON-NLS-1$
	private static final String CONFIGURATIONS = "configurations"; //$NON-NLS-1$
	private static final Map<IProject, ManagedProject> PROJECTS = new HashMap<>();

	private final IProject fProject;
	private final List<Configuration> fConfigurations = new ArrayList<>();

	private ManagedProject(IProject project) {
		fProject = project;
	}

	/**
	 * @return the build information of the project, read from its file the first time, or null when
	 *         the project has none
	 */
	public static synchronized ManagedProject get(IProject project) {
		IFile file = project.getFile(FILE);
		if (!file.exists()) {
			PROJECTS.remove(project);
			return null;
		}
		ManagedProject info = PROJECTS.get(project);
		if (info == null) {
			info = new ManagedProject(project);
			Properties props = new Properties();
			try (InputStream in = file.getContents(true)) {
				props.load(in);
			} catch (IOException | CoreException e) {
				Platform.getLog(ManagedProject.class).error("Cannot read " + file, e); //$NON-NLS-1$
				return null;
			}
			for (String name : props.getProperty(CONFIGURATIONS, "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$
				ToolChain toolChain = info.add(name, props.getProperty(name + ".toolchain"), //$NON-NLS-1$
						Boolean.parseBoolean(props.getProperty(name + ".managed"))); //$NON-NLS-1$
				String prefix = name + ".option."; //$NON-NLS-1$
				for (String key : props.stringPropertyNames()) {
					if (key.startsWith(prefix)) {
						toolChain.setOption(toolChain.getOptionBySuperClassId(key.substring(prefix.length())),
								props.getProperty(key));
					}
				}
			}
			PROJECTS.put(project, info);
		}
		return info;
	}

	/**
	 * Creates the build information of a project, with one configuration of the defined tool chain for
	 * each name (the first is the active one), and writes it into the project.
	 */
	public static synchronized ManagedProject create(IProject project, String toolChainId, boolean managedBuildOn,
			String... configurationNames) throws CoreException {
		ManagedProject info = new ManagedProject(project);
		for (String name : configurationNames) {
			info.add(name, toolChainId, managedBuildOn);
		}
		PROJECTS.put(project, info);
		info.save();
		return info;
	}

	/**
	 * Drops the changes not written yet: the next {@link #get(IProject)} reads the file again.
	 */
	public static synchronized void forget(IProject project) {
		PROJECTS.remove(project);
	}

	private ToolChain add(String name, String toolChainId, boolean managedBuildOn) {
		ToolChain toolChain = ToolChain.extend(toolChainId, name);
		fConfigurations.add(new Configuration(fProject, name, toolChain, managedBuildOn));
		return toolChain;
	}

	/**
	 * Writes the configurations and their option values into the project.
	 */
	public synchronized void save() throws CoreException {
		Properties props = new Properties();
		List<String> names = new ArrayList<>();
		for (Configuration config : fConfigurations) {
			String name = config.getName();
			names.add(name);
			ToolChain toolChain = (ToolChain) config.getToolChain();
			props.setProperty(name + ".toolchain", toolChain.getDefinitionId()); //$NON-NLS-1$
			props.setProperty(name + ".managed", Boolean.toString(config.isManagedBuildOn())); //$NON-NLS-1$
			for (Option option : toolChain.getOwnOptions().values()) {
				props.setProperty(name + ".option." + option.getId(), option.getStringValue()); //$NON-NLS-1$
			}
		}
		props.setProperty(CONFIGURATIONS, String.join(",", names)); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			props.store(out, "Build settings"); //$NON-NLS-1$
		} catch (IOException e) {
			throw new CoreException(Status.error(e.getMessage(), e));
		}
		IFile file = fProject.getFile(FILE);
		if (file.exists()) {
			file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
		} else {
			file.create(new ByteArrayInputStream(out.toByteArray()), true, null);
		}
	}

	@Override
	public IManagedProject getManagedProject() {
		return this;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return fConfigurations.toArray(new IConfiguration[fConfigurations.size()]);
	}

	@Override
	public ICConfigurationDescription getConfigurationById(String id) {
		return fConfigurations.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
	}

	@Override
	public ICConfigurationDescription getActiveConfiguration() {
		// The first configuration is always the active one here; CDT keeps the active one in the
		// description and lets it change.
		return fConfigurations.isEmpty() ? null : fConfigurations.get(0);
	}

	/**
	 * Sets an option's value on its holder, a configuration's tool chain.
	 */
	public static IOption setOption(IHoldsOptions holder, IOption option, String value) {
		return ((ToolChain) holder).setOption(option, value);
	}
}

/*
 * Stand-in for CDT's tool chain and for the tool chain definitions that CDT reads from the build
 * definitions of the installed plug-ins: the MCU GCC tool chain, with its toolchain and target options
 * in two categories, and a plain GNU tool chain. A configuration's tool chain extends one of them and
 * holds the options set on it.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class ToolChain implements IToolChain {

	/** The MCU GCC tool chain */
	public static final String MCU_GCC = "com.st.stm32cube.ide.mcu.gnu.managedbuild.toolchain.exe"; //$NON-NLS-1$
	/** A GNU tool chain of another vendor */
	public static final String GNU = "cdt.managedbuild.toolchain.gnu.base"; //$NON-NLS-1$

	private static final Map<String, ToolChain> DEFINITIONS = new LinkedHashMap<>();

	static {
		define(GNU, "Linux GCC", null); //$NON-NLS-1$
		ToolChain mcu = define(MCU_GCC, "MCU ARM GCC", null); //$NON-NLS-1$
		String prefix = "com.st.stm32cube.ide.mcu.gnu.managedbuild."; //$NON-NLS-1$
		OptionCategory toolchain = new OptionCategory(prefix + "optioncategory.toolchain", "MCU Toolchain"); //$NON-NLS-1$ //$NON-NLS-2$
		OptionCategory target = new OptionCategory(prefix + "optioncategory.target", "MCU Settings"); //$NON-NLS-1$ //$NON-NLS-2$
		mcu.add(new Option(prefix + "option.toolchain", "Toolchain", null, toolchain, mcu, //$NON-NLS-1$ //$NON-NLS-2$
				prefix + "option.toolchain.value.workspace")); //$NON-NLS-1$
		mcu.add(new Option(prefix + "option.target_mcu", "MCU", null, target, mcu, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mcu.add(new Option(prefix + "option.target_cpuid", "CPU", null, target, mcu, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mcu.add(new Option(prefix + "option.target_coreid", "Core", null, target, mcu, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private final String fId;
	private final String fName;
	private final ToolChain fSuperClass;
	private final Map<String, Option> fOptions = new LinkedHashMap<>();

	private ToolChain(String id, String name, ToolChain superClass) {
		fId = id;
		fName = name;
		fSuperClass = superClass;
	}

	private static ToolChain define(String id, String name, ToolChain superClass) {
		ToolChain toolChain = new ToolChain(id, name, superClass);
		DEFINITIONS.put(id, toolChain);
		return toolChain;
	}

	/**
	 * @return a new tool chain for a configuration, extending the defined one with this id
	 */
	static ToolChain extend(String definitionId, String configurationName) {
		ToolChain definition = DEFINITIONS.get(definitionId);
		if (definition == null) {
			throw new IllegalArgumentException("No tool chain " + definitionId); //$NON-NLS-1$
		}
		return new ToolChain(definitionId + '.' + configurationName.toLowerCase(), definition.getName(), definition);
	}

	private void add(Option option) {
		fOptions.put(option.getId(), option);
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public IToolChain getSuperClass() {
		return fSuperClass;
	}

	@Override
	public IOption getOptionBySuperClassId(String id) {
		for (IOption option : getOptions()) {
			if (((Option) option).isOf(id)) {
				return option;
			}
		}
		return null;
	}

	@Override
	public IOption[] getOptions() {
		Map<String, IOption> options = new LinkedHashMap<>();
		if (fSuperClass != null) {
			for (IOption option : fSuperClass.getOptions()) {
				options.put(option.getId(), option);
			}
		}
		options.putAll(fOptions);
		return options.values().toArray(new IOption[options.size()]);
	}

	/**
	 * Sets the value on this tool chain, over the inherited definition the first time.
	 */
	IOption setOption(IOption option, String value) {
		Option own = fOptions.get(option.getId());
		if (own == null) {
			own = new Option(option.getId(), option.getName(), option, option.getCategory(), this, value);
			add(own);
		} else {
			own.setValue(value);
		}
		return own;
	}

	/**
	 * @return the id of the defined tool chain this one extends, or its own id for a definition
	 */
	String getDefinitionId() {
		return fSuperClass != null ? fSuperClass.getId() : fId;
	}

	Map<String, Option> getOwnOptions() {
		return fOptions;
	}
}

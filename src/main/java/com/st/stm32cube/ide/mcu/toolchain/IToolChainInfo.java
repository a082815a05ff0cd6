package com.st.stm32cube.ide.mcu.toolchain;

import com.st.stm32cube.ide.mcu.toolchain.armnone.ToolChainVersion;

/**
 * A toolchain a build configuration can use: installed, local, or the workspace default. Toolchains
 * sort by type name, then version.
 */
public interface IToolChainInfo extends Comparable<IToolChainInfo> {

	/**
	 * @return the id that build configurations store to name this toolchain
	 */
	String getFullQualifiedId();

	String getName();

	/**
	 * @return the name of the toolchain's kind, the same for each of its versions
	 */
	String getTypeName();

	/**
	 * @return the version, such as 13.3.rel1, empty when unknown
	 */
	String getVersion();

	/**
	 * @return the prefix of the toolchain's applications, such as arm-none-eabi-
	 */
	String getPrefix();

	/**
	 * @return the folder of the toolchain's applications, empty when unknown
	 */
	String getLocation();

	/**
	 * @return whether the user added the toolchain from a local folder
	 */
	boolean isLocal();

	/**
	 * These three ids name the build options that hold the target MCU, CPU and core. An
	 * implementation may return others.
	 */
	default String getBuildOptionMcuId() {
		return "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_mcu"; //$NON-NLS-1$
	}

	default String getBuildOptionCpuId() {
		return "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_cpuid"; //$NON-NLS-1$
	}

	default String getBuildOptionCoreId() {
		return "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_coreid"; //$NON-NLS-1$
	}

	@Override
	default int compareTo(IToolChainInfo other) {
		int cmp = getTypeName().compareTo(other.getTypeName());
		// Versions decide only within one type name: 9.2 sorts before 13.3. Two infos with equal
		// type name and version compare as 0, even when they are not equal.
		return cmp != 0 ? cmp : ToolChainVersion.create(this).compareTo(ToolChainVersion.create(other));
	}
}

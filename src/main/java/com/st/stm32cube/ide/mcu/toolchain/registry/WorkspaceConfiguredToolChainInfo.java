package com.st.stm32cube.ide.mcu.toolchain.registry;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;

import java.util.function.Function;

/**
 * The toolchain a configuration uses when it names the workspace default: the toolchain the user
 * chose in the toolchain manager, else the one bundled with the IDE.
 */
public final class WorkspaceConfiguredToolChainInfo implements IToolChainInfo {

	/** The toolchain option value that names the workspace default */
	public static final String ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace"; //$NON-NLS-1$

	/**
	 * Stateless: all answers come from the registry.
	 */
	private static final WorkspaceConfiguredToolChainInfo INSTANCE = new WorkspaceConfiguredToolChainInfo();

	private WorkspaceConfiguredToolChainInfo() {
	}

	public static WorkspaceConfiguredToolChainInfo getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the user's choice, else the bundled toolchain, null when there is neither
	 */
	public IToolChainInfo getWrappedInfo() {
		ToolChainRegistry registry = ToolChainRegistry.getInstance();
		// Resolved on every call, so a new choice in the toolchain manager shows at once.
		return registry.getWorkspaceConfiguredToolChain().orElseGet(registry::getDefaultBundledToolChain);
	}

	@Override
	public String getFullQualifiedId() {
		// The option value rather than the wrapped toolchain's id, so configurations keep
		// following the workspace default.
		return ID;
	}

	@Override
	public String getName() {
		IToolChainInfo info = getWrappedInfo();
		return info != null ? "Workspace default (" + info.getName() + ")" : "Workspace default";
	}

	@Override
	public String getTypeName() {
		return fromWrappedInfo(IToolChainInfo::getTypeName);
	}

	@Override
	public String getVersion() {
		return fromWrappedInfo(IToolChainInfo::getVersion);
	}

	@Override
	public String getPrefix() {
		return fromWrappedInfo(IToolChainInfo::getPrefix);
	}

	@Override
	public String getLocation() {
		return fromWrappedInfo(IToolChainInfo::getLocation);
	}

	/**
	 * @return the value of the wrapped info, empty when there is none
	 */
	private String fromWrappedInfo(Function<IToolChainInfo, String> getter) {
		IToolChainInfo info = getWrappedInfo();
		// Resolved per call, so two getters may answer from different toolchains if the choice
		// changes between them.
		return info != null ? getter.apply(info) : ""; //$NON-NLS-1$
	}

	@Override
	public boolean isLocal() {
		return false;
	}
}

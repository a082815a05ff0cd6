/*
 * Holds one toolchain's fields and returns them through the IToolChainInfo getters. The id, names,
 * version and local flag are fixed at construction. The prefix and location can change through the
 * package-private update, which the registry calls before saving local toolchains.
 */
package com.st.stm32cube.ide.mcu.toolchain.registry;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;

/**
 * An installed toolchain, or a local one whose prefix and location the user can change.
 */
public class ToolChainInfo implements IToolChainInfo {

	private final String fId;
	private final String fName;
	private final String fTypeName;
	private final String fVersion;
	private final boolean fLocal;
	private String fPrefix;
	private String fLocation;

	ToolChainInfo(String id, String name, String typeName, String version, String prefix, String location,
			boolean local) {
		fId = id;
		fName = name;
		fTypeName = typeName;
		fVersion = version;
		fPrefix = prefix;
		fLocation = location;
		fLocal = local;
	}

	@Override
	public String getFullQualifiedId() {
		return fId;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public String getTypeName() {
		return fTypeName;
	}

	@Override
	public String getVersion() {
		return fVersion;
	}

	@Override
	public String getPrefix() {
		return fPrefix;
	}

	@Override
	public String getLocation() {
		return fLocation;
	}

	@Override
	public boolean isLocal() {
		return fLocal;
	}

	/**
	 * Changes this same object in place, so every holder of it sees the new prefix and location.
	 */
	void update(String prefix, String location) {
		fPrefix = prefix;
		fLocation = location;
	}

	@Override
	public String toString() {
		return fName;
	}
}

/*
 * Supplies the toolchain-settings quick fix only for markers whose type equals the
 * invalid-toolchain marker id. A marker whose type cannot be read is logged and treated as having
 * no resolutions.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

/**
 * The resolution generator for the invalid toolchain markers
 */
public class ToolchainMarkerResolutionGenerator implements IMarkerResolutionGenerator2 {
	@Override
	public boolean hasResolutions(IMarker marker) {
		try {
			return marker.getType().equals("com.st.stm32cube.ide.mcu.toolchain.invalidToolchainMarker"); //$NON-NLS-1$
		} catch (CoreException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
			return false;
		}
	}

	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {
		// Returns a fresh resolution for each call; it keeps no state between markers.
		return new IMarkerResolution[] {new ToolchainMarkerResolution()};
	}
}

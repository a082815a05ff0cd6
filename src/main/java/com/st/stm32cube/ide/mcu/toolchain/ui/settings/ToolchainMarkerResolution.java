/*
 * Quick fix for invalid toolchain markers that re-runs project validation with both flags set. The
 * marker is deleted only when validation returns true. findOtherMarkers offers the same fix for
 * any marker the generator accepts, so several markers can be resolved at once.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.ProjectHelper;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import java.util.Arrays;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.markers.WorkbenchMarkerResolution;

/**
 * A resolution of an invalid toolchain marker.
 */
public class ToolchainMarkerResolution extends WorkbenchMarkerResolution {

	@Override
	public String getDescription() {
		return "Open a dialog to change toolchain settings"; //$NON-NLS-1$
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getLabel() {
		return "Change toolchain settings"; //$NON-NLS-1$
	}

	@Override
	public void run(IMarker marker) {
		// The cast assumes the marker sits on a project resource.
		IProject p = (IProject)marker.getResource();
		if (ToolChainHelper.validateProject(p, ProjectHelper.getConfigFromProject(p), true, true)) {
			try {
				// If deletion fails, the error is only logged and the marker stays.
				marker.delete();
			} catch (CoreException e) {
				MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
			}
		}
	}

	@Override
	public IMarker[] findOtherMarkers(IMarker[] markers) {
		// Only the invalid toolchain markers, which stand on projects, are offered for the same fix.
		return Arrays.stream(markers).filter(new ToolchainMarkerResolutionGenerator()::hasResolutions)
				.toArray(IMarker[]::new);
	}
}

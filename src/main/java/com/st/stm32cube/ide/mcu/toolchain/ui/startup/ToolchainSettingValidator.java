/*
 * Runs a toolchain-settings check over every workspace project once the workbench has started, by
 * calling ToolChainHelper.validateAllProjects from a background job.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.startup;

import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

public class ToolchainSettingValidator implements IStartup {

	@Override
	public void earlyStartup() {
		final Job job = new Job("Projects checker (toolchain settings)...") {  //$NON-NLS-1$
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				ToolChainHelper.validateAllProjects(true, false);
				return Status.OK_STATUS;
			}
		};
		// Marking the job as a user job makes the platform show its progress, and scheduling it
		// queues the work off the startup thread so earlyStartup returns at once.
		job.setUser(true);
		job.schedule();
	}
}

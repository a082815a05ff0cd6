package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.UiProvider;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.ProjectSettingsResolutionDialog;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Ui provider which will show the ProjectSettingsResolutionDialog when invalid configs are
 * reported.<br/>
 * This ensures that no build can be started if the configuration is invalid
 */
public class ToolchainUiProvider extends UiProvider {

  @Override
  public boolean reportInvalidConfigurations(final Map<IProject, List<IConfiguration>> invalidConfs,
      final List<IConfiguration> requiredConfigs, boolean waitResolution) {
    // getWorkbench throws IllegalStateException when no workbench is running, so a null workbench
    // means a headless build.
    IWorkbench workbench = null;
    try {
      workbench = PlatformUI.getWorkbench();
    } catch (IllegalStateException e) {
      // nothing, it's executed in headless mode
    }

    if (workbench == null) {
      // Without a UI, only invalid configurations that are also in requiredConfigs block the
      // build; invalid ones not being built are ignored.
      List<Entry<IProject, List<IConfiguration>>> invalidReq = invalidConfs.entrySet().stream()
          .filter(e -> e.getValue().stream().anyMatch(c -> requiredConfigs.contains(c)))
          .collect(Collectors.toList());
      if (invalidReq.size() > 0) {
        // Print a header and then one line per project and configuration, so a command-line build
        // shows what needs fixing.
        System.err.println(UiMessages.HeadlessBuild_Toolchain_Error_Desc);
        for (Entry<IProject, List<IConfiguration>> e : invalidReq) {
          for (IConfiguration c : e.getValue()) {
            System.err
                .println(NLS.bind(UiMessages.HeadlessBuild_Toolchain_Error_Details,
                    e.getKey().getName(), c.getName()));
          }
        }
        return false;
      } else {
        return true;
      }
    }

    //Ask the user to solve the issue
    AtomicBoolean ret = new AtomicBoolean(false);
    // When waitResolution is set, syncExec blocks until the dialog closes, so the result reflects
    // the user's choice.
    if (waitResolution) {
      workbench.getDisplay().syncExec(() -> ret.set(runInUi(invalidConfs, requiredConfigs)));
    } else
      workbench.getDisplay().asyncExec(() -> ret.set(runInUi(invalidConfs, requiredConfigs)));    
    // With asyncExec the dialog may not have run yet, so the value read here may still be the
    // initial false.
    return ret.get();
  }

  /**
   * Run the resolution in the UI
   * 
   * @return true for build, false for cancelling
   */
  private boolean runInUi(Map<IProject, List<IConfiguration>> invalidConfs,
      List<IConfiguration> requiredConfigs) {
    // Must run on the UI thread; it is only called from syncExec or asyncExec.
    ProjectSettingsResolutionDialog dialog =
        new ProjectSettingsResolutionDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
            invalidConfs, requiredConfigs);
    // Any close other than OK, including cancel, counts as not resolved and stops the build.
    if (dialog.open() != Dialog.OK) {
      MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.toolchain.ui", //$NON-NLS-1$
          "Leaving project(s) build(s) configuration(s) fixer without reaching a valid state..."); //$NON-NLS-1$
      return false;
    }
    // The listed projects are checked again, so that their markers follow the new settings.
    invalidConfs.keySet().forEach(project -> ToolChainHelper.validateProject(project, requiredConfigs, false, false));
    return true;
  }
}

package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;

import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard to add or edit custom local tool chains
 */
public class LocalToolChainWizard extends Wizard {
  
  /** The page */
  private LocalToolChainWizardPage fPage;

  /**
   * Create a wizard to add a new local toolchain
   */
  public LocalToolChainWizard() {
    // With no tool chain to edit, the page starts with an empty name and location and the default
    // prefix.
    fPage = new LocalToolChainWizardPage();
  }

  /**
   * Create a wizard to edit an existing local toolchain
   */
  public LocalToolChainWizard(IToolChainInfo info) {
    // The page reads name, prefix and location from info, and the name field stays read-only.
    fPage = new LocalToolChainWizardPage(info);
  }

  @Override
  public void addPages() {
    addPage(fPage);
  }

  @Override
  public boolean performFinish() {
    // Nothing is saved here; the caller runs save() after the dialog closes, so a cancelled wizard
    // leaves the registry unchanged.
    return true;
  }

  /**
   * Intended to be called AFTER the user completed the wizard to get the entered data and save the
   * newly added toolchain
   * 
   * @return The new saved tool chain info
   */
  public IToolChainInfo save() {
    final String name = fPage.getName();
    final String prefix = fPage.getPrefix();
    final String location = fPage.getLocation();
    return ToolChainRegistry.getInstance().addLocalToolChain(name, prefix, location);
  }

  /**
   * Intended to be called AFTER the user completed the wizard to get the entered data and update
   * the given toolchain
   * 
   * @return The updated tool chain info
   */
  public IToolChainInfo save(IToolChainInfo info) {
    // The name is not read because it cannot be edited for an existing tool chain; only prefix and
    // location change.
    final String prefix = fPage.getPrefix();
    final String location = fPage.getLocation();
    return ToolChainRegistry.getInstance().updateLocalToolChain(info, prefix, location);
  }


}

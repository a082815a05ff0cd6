/*
 * Offers the core IDs of the selected CPU as a read-only combo for a managed build option, reading
 * the target MCU name and CPU ID from the same preference store the editor is bound to.
 * populateCombo attaches the list of Core objects to the combo as its data, and every lookup maps
 * the combo's selection index into that list, so the items and the data must stay in the same
 * order. doLoad repopulates before matching the stored ID, doStore writes the selected ID back to
 * the store, and save writes it into the build configuration through ManagedBuildManager. A user
 * selection updates fValue and fires a value change with the old and new IDs.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor2;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Build option editor to select CPU core ID
 *
 */
public class CpuCoreIdBuildOptionEditor extends FieldEditor implements ICustomBuildOptionEditor2 {

  /** Current value */
  private String fValue;

  /** Combo box for the available core ID */
  private Combo fCombo;

  @Override
  public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
    // The preference name and label text must be set before createControl, which builds the label
    // and combo through doFillIntoGrid.
    init(preferenceName, option.getName());
    createControl(parent);
    return true;
  }

  @Override
  public Control[] getToolTipSources() {
    return null;
  }

  @Override
  protected void adjustForNumColumns(int numColumns) {
    // The label takes one column and the combo the rest, e.g. three columns give the combo a span
    // of two.
    GridData gd = (GridData) fCombo.getLayoutData();
    gd.horizontalSpan = numColumns - 1;
    gd.grabExcessHorizontalSpace = true;
  }

  @Override
  protected void doFillIntoGrid(Composite parent, int numColumns) {
    getLabelControl(parent);

    fCombo = new Combo(parent, SWT.READ_ONLY);
    GridDataFactory.fillDefaults().span(numColumns - 1, 1).grab(true, false).applyTo(fCombo);
    fCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        String oldValue = fValue;
        String name = fCombo.getText();
        fValue = getValueForName(name);
        setPresentsDefaultValue(false);
        fireValueChanged(VALUE, oldValue, fValue);
      }
    });
  }

  private String getValueForName(String name) {
    // The name argument is not consulted; the ID comes from the selection index into the core list
    // held as combo data, and an index outside it yields "".
    int index = fCombo.getSelectionIndex();
    @SuppressWarnings("unchecked")
    List<Core> cores = (List<Core>) fCombo.getData();
    if (index >= 0 && index < cores.size()) {
      return cores.get(index).getId();
    }
    return ""; //$NON-NLS-1$
  }

  @Override
  protected void doLoad() {
    populateCombo();

    String storedValue = getPreferenceStore().getString(getPreferenceName());
    @SuppressWarnings("unchecked")
    List<Core> cores = (List<Core>) fCombo.getData();
    // Preselecting the first entry makes it the fallback when the stored ID is not listed; on an
    // empty list nothing is selected and the value becomes "".
    fCombo.select(0);
    for (int i = 0; i < cores.size(); i++) {
      if (Objects.equals(cores.get(i).getId(), storedValue)) {
        fCombo.select(i);
      }
    }

    String comboValue = getValueForName(fCombo.getText());
    fValue = comboValue;
    // If the stored ID was missing, the combo shows a different core, so listeners are told the
    // value changed from the stored one. An empty list has no ID to report.
    if (!comboValue.isEmpty() && !Objects.equals(storedValue, comboValue)) {
      fireValueChanged(VALUE, storedValue, comboValue);
    }
  }

  @Override
  protected void doLoadDefault() {
    doLoad();
  }

  @Override
  protected void doStore() {
    @SuppressWarnings("unchecked")
    List<Core> cores = (List<Core>) fCombo.getData();
    int index = fCombo.getSelectionIndex();
    // No selection, as with an empty list, leaves the stored value unchanged, as save does.
    if (index >= 0) {
      // The index is used as is, relying on the items and the combo data coming from the same
      // list.
      Core core = cores.get(index);
      getPreferenceStore().setValue(getPreferenceName(), core.getId());
    }
  }

  @Override
  public int getNumberOfControls() {
    return 2;
  }

  @Override
  public boolean save(IResourceInfo resConfig, IHoldsOptions holder, IOption option) {
    // The combo exists only once createControl has run; without it the stored preference string is
    // copied to the option unchanged.
    if (fCombo != null) {
      @SuppressWarnings("unchecked")
      List<Core> cores = (List<Core>) fCombo.getData();
      int index = fCombo.getSelectionIndex();
      // Returning false after logging leaves the option as it was when nothing is selected or no
      // core list is attached.
      if (cores != null && index >= 0 && index < cores.size()) {
        Core core = cores.get(index);
        ManagedBuildManager.setOption(resConfig, holder, option, core.getId());
        return true;
      } else {
        MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.toolchain.ui", "CpuCoreId, Invalid option value"); //$NON-NLS-1$ //$NON-NLS-2$
        return false;
      }
    } else {
      String value = getPreferenceStore().getString(getPreferenceName());
      ManagedBuildManager.setOption(resConfig, holder, option, value);
    }

    return true;
  }

  /**
   * Get the list of available cores depending on the selected mcu and cpu id
   * 
   * @return List of available cores or an empty list
   */
  private List<Core> getCores() {
    String mcuName = getPreferenceStore().getString("com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_mcu"); //$NON-NLS-1$
    String cpuId = getPreferenceStore().getString("com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_cpuid"); //$NON-NLS-1$
    // An unknown MCU name, an empty CPU ID or a CPU ID not found on the MCU all give an empty
    // list.
    Mcu mcu = TargetHelper.getMcu(mcuName).orElse(null);

    if (mcu != null && !cpuId.isEmpty()) {
      for (Cpu cpu : mcu.getCpus()) {
        if (cpu.getId().equals(cpuId)) {
          // Sorting works on a new list, so the order held by the Cpu itself stays untouched.
          List<Core> cores = new ArrayList<>(cpu.getCores());
          Collections.sort(cores, (c1, c2) -> -1);
          return cores;
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Populate combo from list of available cores
   */
  private void populateCombo() {
    final List<Core> cores = getCores();
    final String[] values = cores.stream().map(core -> String.format("%s", core.getId())) //$NON-NLS-1$
        .toArray(String[]::new);
    // The data is attached before the items so that index lookups see the list that matches the
    // new entries.
    fCombo.setData(cores);
    String selectedText = fCombo.getText();
    fCombo.setItems(values);
    // Re-applying the previous text keeps the same core shown when it is still one of the new
    // items.
    fCombo.setText(selectedText);

  }

  @Override
  public void setEnabled(boolean enabled, Composite parent) {
    getLabelControl(parent).setEnabled(enabled);
    // Both controls follow the enabled state so the label does not look active over a disabled
    // combo.
    fCombo.setEnabled(enabled);
  }

}

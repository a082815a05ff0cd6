/*
 * Offers the CPUs of the MCU named by the target MCU preference as a read-only combo for a managed
 * build option, where each entry shows the CPU core followed by the CPU ID in parentheses.
 * populateCombo attaches the list of Cpu objects as the combo data, and the selection index is
 * mapped into that list to get an ID, so items and data must share one order. doLoad repopulates,
 * selects the stored ID or falls back to the first entry, and fires a value change when the shown
 * ID differs from the stored one. doStore and save write the selected ID to the preference store
 * and to the build configuration respectively.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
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
 * Build option editor to select CPU ID
 *
 */
public class CpuIdBuildOptionEditor extends FieldEditor implements ICustomBuildOptionEditor2 {

  /** Current value */
  private String fValue;

  /** Combo box for the available cpu ID */
  private Combo fCombo;

  @Override
  public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
    // The preference name and label must be set before createControl lays out the label and combo.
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
    // The combo fills every column except the label's, so with three columns it spans two.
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
    // Only the selection index is used, not the given text; an index outside the CPU list gives
    // "".
    int index = fCombo.getSelectionIndex();
    @SuppressWarnings("unchecked")
    List<Cpu> cpus = (List<Cpu>) fCombo.getData();
    if (index >= 0 && index < cpus.size()) {
      return cpus.get(index).getId();
    }
    return ""; //$NON-NLS-1$
  }

  @Override
  protected void doLoad() {
    populateCombo();

    String storedValue = getPreferenceStore().getString(getPreferenceName());
    @SuppressWarnings("unchecked")
    List<Cpu> cpus = (List<Cpu>) fCombo.getData();
    // With a stored ID that is not listed, the first CPU stays selected; an empty list leaves no
    // selection and fValue becomes "".
    fCombo.select(0);
    for (int i = 0; i < cpus.size(); i++) {
      if (Objects.equals(cpus.get(i).getId(), storedValue)) {
        fCombo.select(i);
      }
    }

    String comboValue = getValueForName(fCombo.getText());
    fValue = comboValue;
    // If the stored ID is not in the list, report the change so that dependent editors, such as
    // the core ID editor, can follow. An empty list has no ID to report.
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
    List<Cpu> cpus = (List<Cpu>) fCombo.getData();
    int index = fCombo.getSelectionIndex();
    // No selection, as with an empty list, leaves the stored value unchanged, as save does.
    if (index >= 0) {
      // Selection index and list position match because both come from the same getCpus result.
      Cpu cpu = cpus.get(index);
      getPreferenceStore().setValue(getPreferenceName(), cpu.getId());
    }
  }

  @Override
  public int getNumberOfControls() {
    return 2;
  }

  @Override
  public boolean save(IResourceInfo resConfig, IHoldsOptions holder, IOption option) {
    // Without a created combo the raw stored preference string goes to the option as it is.
    if (fCombo != null) {
      @SuppressWarnings("unchecked")
      List<Cpu> cpus = (List<Cpu>) fCombo.getData();
      int index = fCombo.getSelectionIndex();
      // With no valid selection the option is left unchanged, a warning is logged and false is
      // returned.
      if (cpus != null && index >= 0 && index < cpus.size()) {
        Cpu cpu = cpus.get(index);
        ManagedBuildManager.setOption(resConfig, holder, option, cpu.getId());
        return true;
      } else {
        MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.toolchain.ui", "CpuId, Invalid option value"); //$NON-NLS-1$ //$NON-NLS-2$
        return false;
      }
    } else {
      String value = getPreferenceStore().getString(getPreferenceName());
      ManagedBuildManager.setOption(resConfig, holder, option, value);
    }
    return true;
  }

  /**
   * Get the list of available cpus of the selected mcu
   * 
   * @return List of available cpus or an empty list
   */
  private List<Cpu> getCpus() {
    String mcuName = getPreferenceStore().getString("com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_mcu"); //$NON-NLS-1$
    // When the MCU name is not known, the combo gets an empty list.
    Mcu mcu = TargetHelper.getMcu(mcuName).orElse(null);
    if (mcu != null) {
      // A new list is sorted so the MCU's own CPU list keeps its order.
      List<Cpu> cpus = new ArrayList<>(mcu.getCpus());
      Collections.sort(cpus, (c1, c2) -> -1);
      return cpus;
    }
    return Collections.emptyList();

  }

  /**
   * Populate combo from list of available cpus
   */
  private void populateCombo() {
    final List<Cpu> cpus = getCpus();
    final String[] values = cpus.stream()
        .map(cpu -> String.format("%s (%s)", cpu.getCpuCore(), cpu.getId())).toArray(String[]::new); //$NON-NLS-1$
    fCombo.setData(cpus);
    String selectedText = fCombo.getText();
    fCombo.setItems(values);
    // The previous text is set again so the same CPU remains shown if it is still listed.
    fCombo.setText(selectedText);

  }

  @Override
  public void setEnabled(boolean enabled, Composite parent) {
    getLabelControl(parent).setEnabled(enabled);
    fCombo.setEnabled(enabled);
  }

}

package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.ide.mcu.ide.core.TargetHelper;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Cpu;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a Widget for Microcontroller selection.
 * 
 *         This class implements a Widget to select the <b>STM32</b>
 *         microcontroller.
 */
public class TargetWidget extends Composite {
	private Text fMcuText;
	private Button fMcuSelect;
	private Combo fCpuCombo;
	private Combo fCoreCombo;

	/**
	 * @param parent
	 *            the parent composite, can't be {@code null}.
	 * @param style
	 *            the style to apply to this composite.
	 * @param selectionChangedCB
	 *            the Callback that is invoked when the selection is changed.
	 * 
	 */
	public TargetWidget(Composite parent, int style, Runnable selectionChangedCB) {
		super(parent, style);

		GridLayoutFactory.swtDefaults().numColumns(3).margins(0, 0).applyTo(this);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);

		Label mcuLabel = new Label(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(mcuLabel);
		mcuLabel.setText("MCU:"); //$NON-NLS-1$

		// Read-only: the MCU name changes only through the selector dialog, and getSelectedMcu
		// looks the MCU up again by this text.
		fMcuText = new Text(this, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fMcuText);

		fMcuSelect = new Button(this, SWT.NONE);
		fMcuSelect.setText("Select..."); //$NON-NLS-1$
		fMcuSelect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					MCUSelectorDialog dialog = new MCUSelectorDialog(e.widget.getDisplay().getActiveShell());
					// Only OK with a selection updates the MCU text and the CPU list. The callback
					// below still runs on cancel.
					if (dialog.open() == Window.OK) {
						Mcu mcu = dialog.getSelection();
						if (mcu != null) {
							fMcuText.setText(mcu.getRefName());
							populateCpuIdCombo();
						}
					}
				selectionChangedCB.run();
			}
		});

		Label cpuIdLabel = new Label(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(cpuIdLabel);
		cpuIdLabel.setText("CPU:"); //$NON-NLS-1$
		fCpuCombo = new Combo(this, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(fCpuCombo);
		fCpuCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				populateCoreIdCombo();
				
				selectionChangedCB.run();
			}
		});
		
		Label coreIdLabel = new Label(this, SWT.NONE);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(coreIdLabel);
		coreIdLabel.setText("Core:"); //$NON-NLS-1$
		fCoreCombo = new Combo(this, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(fCoreCombo);
		fCoreCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent evt) {
				selectionChangedCB.run();
			}
		});
	}

	/**
	 * @return the MCU selected using this widget, can't be {@code null} as a valid
	 *         MCU option must be chosen using this widget.
	 */
	public Optional<Mcu> getSelectedMcu() {
		String mcuName = fMcuText.getText();
		return TargetHelper.getMcu(mcuName);
	}

	/**
	 * @return the CPUs of the selected MCU, or an empty list if no MCU is
	 *         selected.
	 */
	private List<Cpu> getCpus() {
		Mcu mcu = getSelectedMcu().orElse(null);
		if (mcu != null) {
			List<Cpu> cpus = new ArrayList<>(mcu.getCpus());
			// This comparator always returns -1, so it breaks the compareTo contract. The
			// resulting order is not defined by any CPU property.
			Collections.sort(cpus, (c1, c2) -> {
				return -1;
			});
			return cpus;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Populate the CPU combo with the CPU available for a given MCU
	 */
	private void populateCpuIdCombo() {
		List<Cpu> cpus = getCpus();
		
		String[] values = cpus.stream().map(cpu -> String.format("%s (%s)", cpu.getCpuCore(),cpu.getId())).toArray(i -> new String[i]); //$NON-NLS-1$

		// The combo data holds the list in the same order as its items, so a selection index maps
		// straight to a Cpu in getSelectedCpu.
		fCpuCombo.setData(cpus);
		// The previous text is read before setItems clears it, so it can be restored if the same
		// label is still offered.
		String selectedText = fCpuCombo.getText();

		fCpuCombo.setItems(values);
		
		// With several entries the old choice is kept if setText finds a matching item. Otherwise
		// nothing is selected. With exactly one entry it is selected. With zero entries, select(0)
		// has no effect.
		if(values.length >1) {
			fCpuCombo.setText(selectedText);
		} else {
			// no ambiguity
			fCpuCombo.select(0);
		}

		// A CPU change always rebuilds the core list so the cores shown match the selected CPU.
		populateCoreIdCombo();
	}

	public Optional<Cpu> getSelectedCpu() {

		@SuppressWarnings("unchecked")
		List<Cpu> list = (List<Cpu>) fCpuCombo.getData();
		int index = fCpuCombo.getSelectionIndex();
		// A selection index of -1 (nothing selected) makes list.get throw, and so does data that
		// was never set (null, before any MCU was chosen); both are reported as empty.
		try {
			return Optional.of(list.get(index));
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			return Optional.empty();
		}
	}

	/**
	 * @return the cores of the selected CPU, or an empty list if no CPU is
	 *         selected.
	 */
	private List<Core> getCores() {
		Cpu cpu = getSelectedCpu().orElse(null);
		if (cpu != null) {
			List<Core> cores = new ArrayList<>(cpu.getCores());
			// This is the same always -1 comparator as in getCpus, so the order of the cores is
			// likewise not defined by any core property.
			Collections.sort(cores, (c1, c2) -> {
				return -1;
			});
			return cores;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Populate the Core combo with the cores available for the selected CPU
	 */
	private void populateCoreIdCombo() {
		List<Core> cores = getCores();
		
		String[] values = cores.stream().map(core -> String.format("%s", core.getId())).toArray(i -> new String[i]); //$NON-NLS-1$

		fCoreCombo.setData(cores);
		String selectedText = fCoreCombo.getText();

		fCoreCombo.setItems(values);
		
		// The rule is the same as for the CPU combo: keep the earlier choice when there are
		// several cores, and select the single core when there is only one.
		if(values.length >1) {
			fCoreCombo.setText(selectedText);
		} else {
			// no ambiguity
			fCoreCombo.select(0);
		}
	}

	public Optional<Core> getSelectedCore() {

		@SuppressWarnings("unchecked")
		List<Core> list = (List<Core>) fCoreCombo.getData();
		int index = fCoreCombo.getSelectionIndex();
		try {
			return Optional.of(list.get(index));
		} catch (IndexOutOfBoundsException | NullPointerException e) {
			return Optional.empty();
		}
	}

}

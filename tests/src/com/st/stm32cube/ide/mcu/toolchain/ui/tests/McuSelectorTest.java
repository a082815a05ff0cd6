/*
 * Opens the MCU selector dialog without blocking and drives it the way a user would. It checks
 * that the list starts sorted with eight MCUs and that OK stays off until a row is chosen. It also
 * checks that typing in the search field narrows the rows, and that OK returns the chosen MCU.
 * type and choose are reused by other tests to work the dialog.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.ide.mcu.toolchain.ui.MCUSelectorDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class McuSelectorTest {

	static List<String> rows(Table table) {
		// Returns the text of each row in table order.
		return Arrays.stream(table.getItems()).map(TableItem::getText).collect(Collectors.toList());
	}

	/**
	 * Types the text into the dialog's filter, as the keyboard does.
	 */
	static void type(MCUSelectorDialog dialog, String text) {
		// The filter is the Text created with the SWT.SEARCH style.
		Text filter = Ui.find(dialog.getShell(), Text.class, t -> (t.getStyle() & SWT.SEARCH) != 0);
		filter.setText(text);
		// A KeyUp is sent after setting the text, as typing would, because the test expects the
		// dialog to filter on that event.
		filter.notifyListeners(SWT.KeyUp, new Event());
	}

	/**
	 * Selects the row of this MCU, as a click does.
	 */
	static void choose(MCUSelectorDialog dialog, String refName) {
		Table table = Ui.find(dialog.getShell(), Table.class, t -> true);
		table.setSelection(rows(table).indexOf(refName));
		// Setting the selection from code sends no Selection event in SWT, so one is sent by hand
		// to let the dialog react.
		table.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void listsFiltersAndReturnsTheChosenMcu() {
		MCUSelectorDialog dialog = new MCUSelectorDialog(null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table table = Ui.find(dialog.getShell(), Table.class, t -> true);
		List<String> all = rows(table);
		assertEquals(8, all.size());
		assertEquals(all.stream().sorted().collect(Collectors.toList()), all);
		assertFalse(Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL).isEnabled());

		// The lowercase "h7" is expected to match the two STM32H7 names.
		type(dialog, "h7"); //$NON-NLS-1$
		assertEquals(List.of("STM32H743ZITx", "STM32H745ZITx"), rows(table)); //$NON-NLS-1$ //$NON-NLS-2$
		choose(dialog, "STM32H745ZITx"); //$NON-NLS-1$
		assertTrue(Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL).isEnabled());

		// A filter that matches no row must also turn OK off again, although a row had been chosen
		// before.
		type(dialog, "h7("); //$NON-NLS-1$
		assertEquals(List.of(), rows(table));
		assertFalse(Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL).isEnabled());

		type(dialog, ""); //$NON-NLS-1$
		choose(dialog, "STM32F407VGTx"); //$NON-NLS-1$
		Ui.click(Ui.button(dialog.getShell(), IDialogConstants.OK_LABEL));
		assertEquals(Window.OK, dialog.getReturnCode());
		assertEquals("STM32F407VGTx", dialog.getSelection().getRefName()); //$NON-NLS-1$
	}
}

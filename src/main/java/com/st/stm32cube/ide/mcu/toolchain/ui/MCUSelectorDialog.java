/*
 * Shows a resizable dialog that lists the supported MCUs from the product database in one sorted
 * column, with a search box that narrows the list each time a key is released. Picking a row
 * stores it in fCurrentSelection, and the OK button is enabled only while a row is picked. Callers
 * read the choice through getSelection after open returns. createDialogArea builds the widgets,
 * createButtonBar then disables OK until something is chosen, and fixupSizes keeps the single
 * column as wide as the table.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui;

import com.st.stm32cube.ide.mcu.productdb.MCUProductDbResources;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * 
 *         This class implements a Dialog to select a MCU from the list of
 *         <b>STM32</b> microcontrollers.
 */
public class MCUSelectorDialog extends TitleAreaDialog {
	/**
	 * Created in createDialogArea; the key listener and fixupSizes use it, so they only work after
	 * the dialog area exists.
	 */
	private TableViewer tableViewer;
	private Text filterTxt;

	enum ViewColumn {
		NAME
	}

	enum ViewSort {
		ASCENDING, DESCENDING
	}

	/**
	 * Orders rows by reference name, e.g. "STM32F407" compares greater than "STM32F103", so F103
	 * is listed first when ascending.
	 */
	public class MyViewerComparator extends ViewerComparator {
		private ViewColumn column;
		private ViewSort direction = ViewSort.ASCENDING;

		public MyViewerComparator(ViewColumn column) {
			this.column = column;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Elements that are not Mcu objects compare as equal (0), so they keep no defined
			// order.
			int ret = 0;
			if (e1 instanceof Mcu && e2 instanceof Mcu) {
				switch (column) {
				case NAME:
					ret = ((Mcu) e1).getRefName().compareTo(((Mcu) e2).getRefName());
					break;
				default:
					break;
				}
			}
			// Negating the result reverses the order when direction is DESCENDING; with ASCENDING
			// the natural string order is kept.
			return ViewSort.ASCENDING == direction ? ret : -ret;
		}
	}

	/**
	 * Hides rows whose lower-cased reference name does not contain the typed text; for example,
	 * typing "F4" keeps "STM32F407VG".
	 */
	public class SearchFilter extends ViewerFilter {
		private Pattern fFilter;

		public void setFilter(final String filter) {
			if (filter == null || filter.isEmpty()) {
				fFilter = null;
			} else {
				// The typed text is lower-cased and wrapped as ".*text.*", so it matches anywhere
				// in the name, ignoring case. It is quoted, so characters such as "+" or "(" match
				// themselves instead of acting as pattern syntax.
				fFilter = Pattern.compile(new StringBuilder(".*").append(Pattern.quote(filter.toLowerCase())).append(".*").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			boolean ret = false;
			// With no pattern every element is shown; with a pattern, any element that is not an
			// Mcu is hidden.
			if (fFilter != null) {
				if (element instanceof Mcu) {
					String elementCompare = ((Mcu) element).getRefName().toLowerCase();
					ret = fFilter.matcher(elementCompare).matches();
				}
			} else {
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * One shared instance: the key listener updates its pattern, and the table viewer holds it as
	 * its only filter.
	 */
	private SearchFilter searchFilter = new SearchFilter();

	/**
	 * Kept in step with the table selection by the selection listener; it is null when nothing is
	 * selected.
	 */
	private Mcu fCurrentSelection;

	/**
	 * Kept so that fixupSizes can stretch this single column to the table width.
	 */
	private TableColumn fNameColumn;

	/**
	 * @param shell
	 *            the parent shell.
	 */
	public MCUSelectorDialog(Shell shell) {
		super(shell);
	}

	/**
	 * Returns the current selection.
	 *
	 * @return the current selected MCU.
	 */
	public Mcu getSelection() {
		return fCurrentSelection;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.
	 * Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite baseComposite = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(baseComposite);
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		filterTxt = new Text(baseComposite, SWT.SEARCH);
		filterTxt.setMessage("Search"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterTxt);
		// Filtering runs on key release, after the Text holds the new character, so getText
		// returns the updated search string.
		filterTxt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				searchFilter.setFilter(filterTxt.getText());
				// refresh re-runs the filter and comparator over the whole input, so the shown
				// rows match the new pattern.
				tableViewer.refresh();
			}
		});

		tableViewer = new TableViewer(baseComposite, SWT.FULL_SELECTION);

		Table table = tableViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		GridData gD = new GridData(SWT.FILL, SWT.FILL, true, true);
		gD.heightHint = 300;
		table.setLayoutData(gD);

		TableViewerColumn nameColumnV = new TableViewerColumn(tableViewer, SWT.NONE);
		fNameColumn = nameColumnV.getColumn();
		fNameColumn.setWidth(150);
		fNameColumn.setText("MCU/MPU"); //$NON-NLS-1$
		nameColumnV.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Falls back to an empty label for elements that are not Mcu objects.
				String ret = ""; //$NON-NLS-1$
				if (element instanceof Mcu) {
					ret = ((Mcu) element).getRefName();
				}
				return ret;
			}
		});

		// The input is a Set with no fixed order; the comparator set next decides the row order.
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setInput(getDataModel());
		tableViewer.setComparator(new MyViewerComparator(ViewColumn.NAME));
		tableViewer.setFilters(new ViewerFilter[] { searchFilter });
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object sel = event.getStructuredSelection().getFirstElement();
				if (sel instanceof Mcu) {
					fCurrentSelection = (Mcu) sel;
				} else {
					// A cleared selection disables OK again through validateContent.
					fCurrentSelection = null;
				}
				validateContent();
			}
		});

		setMessage("Please select your STM32 target device"); //$NON-NLS-1$
		getShell().setText("MCU/MPU Selector"); //$NON-NLS-1$

		// Resizing the dialog also resizes the table, so the column width is recomputed to match.
		baseComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				fixupSizes();
			}
		});
		return baseComposite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#initializeBounds()
	 */
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Runs after the shell gets its first size, so the column fills the table width from the
		// start.
		fixupSizes();
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control bBar = super.createButtonBar(parent);
		// getButton only returns the OK button once the button bar exists, so the first check is
		// made here, leaving OK disabled until a row is picked.
		validateContent();
		return bBar;
	}

	/**
	 * Enables the OK button only when a MCU is selected.
	 */
	private void validateContent() {
		getButton(IDialogConstants.OK_ID).setEnabled(fCurrentSelection != null);
	}

	private void fixupSizes() {
		// Uses the client area width, which leaves out the table borders, so the one column fills
		// the visible width.
		int width = tableViewer.getTable().getClientArea().width;
		fNameColumn.setWidth(width);
	}

	private Set<Mcu> getDataModel() {
		return MCUProductDbResources.getInstance().getSupportedMcus();
	}

}

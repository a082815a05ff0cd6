/*
 * Shows the MCU reference name of a build option in a read-only text box next to a button that
 * opens an MCU selector dialog. The settings page calls init, which sets the preference name and
 * label and then builds the controls. doLoad fills both the cached fValue and the text box from
 * the preference store. Picking an MCU updates both, fires a VALUE change and, when no MCU was set
 * before, records project-creation analytics. save writes the text box content into the build
 * configuration option.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalyticsUtils;
import com.st.stm32cube.ide.mcu.ide.ui.wizard.MCUProjectCreationWizardProjectOptionsGroupComposite;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.toolchain.ui.MCUSelectorDialog;

import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor2;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Custom (build configuration) option editor that uses the
 * MCUSelectorDialog to select the MCU to be used for the project.
 *
 */
public class McuBuildOptionEditor extends FieldEditor implements ICustomBuildOptionEditor2 {

	/**
	 * Last loaded or selected MCU reference name; it is reported as the old value in change events
	 * and decides whether analytics are sent.
	 */
	private String fValue;
	private Text fText;
	private Button fBrowse;
	private Composite fBaseComposite;
	
	@Override
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
        // Preference name and label text must be set before createControl, because createControl
        // calls doFillIntoGrid, which builds the label from that text.
        init(preferenceName, option.getName());
        createControl( parent );
        return true;
	}

	@Override
	public Control[] getToolTipSources() {
		return null;
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		// The label takes one grid column, so the composite gets the rest: with 3 columns it spans
		// 2. This needs doFillIntoGrid to have run first, since that is where fBaseComposite and
		// its GridData are created.
		GridData gd = (GridData) fBaseComposite.getLayoutData();
        gd.horizontalSpan = numColumns - 1;
        gd.grabExcessHorizontalSpace = true;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		getLabelControl(parent);
        fBaseComposite = new Composite(parent, SWT.NONE);
        // Two inner columns, the text and then the button, with zero margins so the pair lines up
        // with the other editors' fields.
        GridLayoutFactory.swtDefaults().numColumns(2).margins(0, 0).applyTo(fBaseComposite);
        GridDataFactory.fillDefaults().span(numColumns - 1, 1).grab(true, false).applyTo(fBaseComposite);

        // Read-only, so the value changes only through the selector dialog.
        fText = new Text(fBaseComposite, SWT.READ_ONLY | SWT.BORDER | SWT.SINGLE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(fText);

        fBrowse = new Button(fBaseComposite, SWT.NONE);
        fBrowse.setText("Select..."); //$NON-NLS-1$
		fBrowse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MCUSelectorDialog dialog = new MCUSelectorDialog(getPage().getShell());
				if (dialog.open() == Window.OK) {
					Mcu mcu = dialog.getSelection();
					// A cancelled dialog or an empty selection leaves the text, fValue and the
					// preference untouched.
					if (mcu != null) {
						fText.setText(mcu.getRefName());
						String oldValue = fValue;
						fValue = mcu.getRefName();
						// Clears the default flag so the page treats the field as changed and
						// stores it.
						setPresentsDefaultValue(false);
						// Fire value changed...
						fireValueChanged(VALUE, oldValue, fValue);

						// Analytics fire only when there was no MCU before, which counts as
						// creating a project; replacing an existing MCU sends nothing.
						if (oldValue == null || oldValue.isEmpty()) {
							MCUAnalytics.registerEvent(null, "CubeIDE_createProject"); //$NON-NLS-1$
							MCUAnalytics.registerData(null, "CubeIDE_project_sourceType",//$NON-NLS-1$
									MCUAnalyticsUtils
									.format(MCUProjectCreationWizardProjectOptionsGroupComposite.ProjectSourceType.MCU_DEFINED.toString()));
							MCUAnalytics.registerData(null, "CubeIDE_targetDevice", //$NON-NLS-1$
									mcu.getName());
							MCUAnalytics.registerData(null, "CubeIDE_targetSerie", //$NON-NLS-1$
									mcu.getSerie().getName().toUpperCase());
							MCUAnalytics.sendAnalyticsData();
						}
					}
				}
			}
		});
	}

	@Override
	protected void doLoad() {
		fValue = getPreferenceStore().getString(getPreferenceName());
		// fText must already exist here, so loading has to follow createControl.
		fText.setText(fValue);
	}

	@Override
	protected void doLoadDefault() {
		// We don't have a default value for this.
		doLoad();
	}

	@Override
	protected void doStore() {
		// Stores the text box rather than fValue; doLoad and the selection listener keep the two
		// equal.
		getPreferenceStore().setValue(getPreferenceName(), fText.getText());
	}

	@Override
	public int getNumberOfControls() {
		// One column for the label and one for the composite that holds the text and the button.
		return 2;
	}

	@Override
	public boolean save(IResourceInfo resConfig, IHoldsOptions holder, IOption option) {
		// With no controls created, fText is null and the value comes from the preference store
		// instead.
		final String value = fText != null ? fText.getText() : getPreferenceStore().getString(getPreferenceName());
		ManagedBuildManager.setOption(resConfig, holder, option, value);
		return true;
	}

	@Override
    public void setEnabled( boolean enabled, Composite parent ) {
        getLabelControl(parent).setEnabled(enabled);
        fText.setEnabled(enabled);
        fBrowse.setEnabled(enabled);
    }
}

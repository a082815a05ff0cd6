/*
 * Lets a managed-build option choose between the workspace-configured toolchain and a fixed
 * toolchain, and offers a shortcut to the toolchain manager preference page. The combo lists
 * display names, while the value that is loaded and stored is a fully qualified id. getIdForName
 * and getNameForId convert between the two, and fall back to a given default when no registry
 * entry matches. The radio buttons and the combo each recompute fSelectedToolChainInfoId and then
 * call updateUi, which syncs the widgets and re-runs validate. doLoad reads the stored or legacy
 * id, doStore writes the preference store, and save writes the build configuration.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor2;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * An editor for the toolchain managed build option.
 */
public class ToolChainBuildOptionEditor extends FieldEditor implements ICustomBuildOptionEditor2 {

	/**
	 * Holds toolchain names, not ids.
	 */
	private Combo fCombo;
	/**
	 * Current selection as an id. It is the workspace sentinel string when the workspace radio is
	 * on, and it can be raw combo text when no registry name matches.
	 */
	private String fSelectedToolChainInfoId = ""; //$NON-NLS-1$
	/**
	 * Id read by doLoad, kept so populateCombo can still list that toolchain when it is no longer
	 * installed.
	 */
	private String fInitialToolchainInfoId = ""; //$NON-NLS-1$
	private Button fWorkspaceConfButton;
	private Button fFixedButton;
	private Button fOpenManagerButton;
	private Composite fComposite;
	/**
	 * Red label for validation errors; it takes no layout space while its text is empty.
	 */
	private Label fErrorMessageLabel;


	@Override
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
		// Sets the preference name and label before createControl, which lays out the widgets
		// through doFillIntoGrid.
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
		// Depends on doFillIntoGrid having already given fComposite its GridData.
		GridData gd = (GridData) fComposite.getLayoutData();
		gd.horizontalSpan = numColumns;
		gd.grabExcessHorizontalSpace = true;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {

		// All widgets sit in one composite, which is why getNumberOfControls returns 1.
		fComposite = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).span(numColumns, 1).applyTo(fComposite);
		GridLayoutFactory.fillDefaults().applyTo(fComposite);

		// The group for having the "workspace configured" or "fixed" selection buttons
		Group mainGroup = new Group(fComposite, SWT.NONE);
		mainGroup.setText("Select what toolchain to use"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(numColumns, 1).grab(true, false).applyTo(mainGroup);
		GridLayoutFactory.swtDefaults().applyTo(mainGroup);

		// The "workspace configured" toolchain selection button
		fWorkspaceConfButton = new Button(mainGroup, SWT.RADIO);
		GridDataFactory.swtDefaults().applyTo(fWorkspaceConfButton);
		fWorkspaceConfButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The two radio buttons have different parents (mainGroup and fixedComp), so SWT
				// does not make them exclusive; each listener clears the other one by hand.
				fFixedButton.setSelection(false);
				updateSelectedToolChainId();
				updateUi();
			}
		});


		// A composite for holding the "fixed" toolchain selection button and the toolchain selector
		Composite fixedComp = new Composite(mainGroup, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(fixedComp);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fixedComp);

		// The "Fixed" selection button for selecting a fixed toolchain
		fFixedButton = new Button(fixedComp, SWT.RADIO);
		fFixedButton.setText("Fixed"); //$NON-NLS-1$
		GridDataFactory.swtDefaults().applyTo(fFixedButton);
		fFixedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				fWorkspaceConfButton.setSelection(false);
				updateSelectedToolChainId();
				updateUi();
			}
		});

		// The toolchain selection combo box
		fCombo = new Combo(fixedComp, SWT.READ_ONLY);
		GridDataFactory.swtDefaults().applyTo(fCombo);
		fCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// A new combo choice is mapped back to an id from its name.
				updateSelectedToolChainId();
				updateUi();
			}
		});

		fErrorMessageLabel = new Label(mainGroup, SWT.NONE);
		fErrorMessageLabel.setForeground(
				 PlatformUI.getWorkbench()
				.getDisplay()
				.getSystemColor(SWT.COLOR_RED));

				// Excluded from layout at first; showErrorMessage flips exclude when a message
				// appears.
				GridDataFactory.fillDefaults().grab(true, false).exclude(true).applyTo(fErrorMessageLabel);


		// A group for holding the toolchain manager shortcut
		Group managerGroup = new Group(fComposite, SWT.NONE);
		managerGroup.setText("Toolchain Manager"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().grab(true, false).applyTo(managerGroup);
		GridLayoutFactory.swtDefaults().applyTo(managerGroup);

		Label managerLabel = new Label(managerGroup, SWT.WRAP);
		managerLabel.setText(UiMessages.PreferencePage_Toolchain_Short_Desc_Text);
		GridDataFactory.swtDefaults().applyTo(managerLabel);

		// The button for opening the toolchain manager
		fOpenManagerButton = new Button(managerGroup, SWT.PUSH);
		fOpenManagerButton.setText(UiMessages.PreferencePage_Open_Toolchain_Manager);
		GridDataFactory.swtDefaults().applyTo(fOpenManagerButton);
		fOpenManagerButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage",  //$NON-NLS-1$
						null,
						null);
				// After the manager dialog, the combo is refilled and the state redrawn so that
				// added or removed toolchains show up.
				if (dialog != null ) {
					dialog.open();
					populateCombo();
					updateUi();
				} else {
					MessageDialog.openError(
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"Error...", //$NON-NLS-1$
							"An error uccured, unable to open the preferences...\n\nTry access it manually through the menu: Windows > Preferences > STM32Cube > Toolchain Manager"); //$NON-NLS-1$
				}
			}
		});


		// Builds the first state while both ids are still empty; doLoad later replaces them with
		// the stored value.
		populateCombo();
		updateUi();
	}


	@Override
	protected void doLoad() {
		String toolChainInfoId = getPreferenceStore().getString(getPreferenceName());
		// If the store is not a ToolSettingsPrefStore (ClassCastException) or the build lookup
		// fails, the error is logged and the plain stored value is kept.
		try {
			// Look for an old setting of the toolchain:
			// if the option is not owned by the current toolchain and a legacy toolchain option is set,
			// the legacy toolchain id is used instead.
			IConfiguration cfg = ((ToolSettingsPrefStore) getPreferenceStore()).getSelectedConfig();
			IOption toolchainOpt = cfg.getToolChain().getOptionBySuperClassId(getPreferenceName());
			// A parent other than the configuration's own toolchain means the option is inherited
			// rather than set here, so a set legacy option takes precedence.
			if (toolchainOpt.getParent() != cfg.getToolChain()
					&& ToolChainHelper.isLegacyToolChainOptionSet(cfg)) {
				toolChainInfoId = ToolChainHelper.getToolChainId(cfg);
			}
		} catch (ClassCastException | BuildException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e, //$NON-NLS-1$
					"Issue encountered during ToolChainBuildOptionEditor.doLoad()"); //$NON-NLS-1$
		}
		fInitialToolchainInfoId = toolChainInfoId;
		fSelectedToolChainInfoId = toolChainInfoId;
		// updateUi runs first so the radios match the new id, and populateCombo then sets the
		// combo text. The final validate is needed because the one inside updateUi checked the old
		// combo text.
		updateUi();
		populateCombo();
		validate();
	}

	@Override
	protected void doLoadDefault() {
		// There is no separate default; the stored value is reloaded.
		doLoad();
	}

	@Override
	protected void doStore() {
		if (fWorkspaceConfButton.getSelection()) {
			getPreferenceStore().setValue(getPreferenceName(), "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace"); //$NON-NLS-1$
		} else {
			// The combo text doubles as the fallback, so a name with no registry match is stored
			// as typed.
			fSelectedToolChainInfoId = getIdForName(fCombo.getText(), fCombo.getText());
			getPreferenceStore().setValue(getPreferenceName(), fSelectedToolChainInfoId);
		}
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}


	@Override
	public boolean save(IResourceInfo resConfig, IHoldsOptions holder, IOption option) {
		String value;
		// Unlike doStore, the fixed case reuses the cached id instead of re-reading the combo, and
		// a null id falls back to the preference store.
		if (fWorkspaceConfButton.getSelection()) {
			value = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace"; //$NON-NLS-1$
		} else {
			if (fSelectedToolChainInfoId != null) {
				value = fSelectedToolChainInfoId;
			} else {
				value = getPreferenceStore().getString(getPreferenceName());
			}
		}
		ManagedBuildManager.setOption(resConfig, holder, option, value);
		return true;
	}


	/**
	 * Returns the id of the first registry entry whose name equals name, or defaultTo when none
	 * matches.
	 */
	private String getIdForName(String name, String defaultTo) {
		return ToolChainRegistry.getInstance().getToolChains().stream()
				.filter(elem -> elem.getName().equals(name))
				.map(IToolChainInfo::getFullQualifiedId)
				.findFirst()
				.orElse(defaultTo);
	}

	/**
	 * Reverse of getIdForName: returns the name of the first entry with this id, or defaultTo.
	 */
	private String getNameForId(String id, String defaultTo) {
		return ToolChainRegistry.getInstance().getToolChains().stream()
				.filter(elem -> elem.getFullQualifiedId().equals(id))
				.map(IToolChainInfo::getName)
				.findFirst()
				.orElse(defaultTo);
	}

	private void updateSelectedToolChainId() {
		String oldValue = fSelectedToolChainInfoId;
		if (fWorkspaceConfButton.getSelection()) {
			fSelectedToolChainInfoId = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace"; //$NON-NLS-1$
			// The workspace choice counts as the default value, and a fixed toolchain does not.
			setPresentsDefaultValue(true);
		} else {
			String text = fCombo.getText();

			// Same lookup as getIdForName(text, text).
			fSelectedToolChainInfoId = ToolChainRegistry.getInstance().getToolChains().stream()
					.filter(info -> text.equals(info.getName()))
					.map(IToolChainInfo::getFullQualifiedId)
					.findFirst()
					.orElse(text);
			setPresentsDefaultValue(false);
		}
		// Notifies the page's listeners with the old and new id.
		fireValueChanged(VALUE, oldValue, fSelectedToolChainInfoId);
	}

	private void updateUi() {
		// A null id is treated the same as the workspace sentinel.
		if (fSelectedToolChainInfoId == null || "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace".equals(fSelectedToolChainInfoId)) { //$NON-NLS-1$
			fWorkspaceConfButton.setSelection(true);
			fFixedButton.setSelection(false);
			fCombo.setEnabled(false);
		} else {
			fWorkspaceConfButton.setSelection(false);
			fFixedButton.setSelection(true);
			fCombo.setEnabled(true);
		}

		// Show the name of the workspace configured toolchain on its button
		IToolChainInfo tcInfo = WorkspaceConfiguredToolChainInfo.getInstance().getWrappedInfo();
		// The bound name is empty when no workspace toolchain is wrapped.
		fWorkspaceConfButton.setText(NLS.bind(UiMessages.PreferencePage_Toolchain_WorkspaceCfg, tcInfo != null ? tcInfo.getName() : "")); //$NON-NLS-1$
		validate();
	}

	/**
	 * Fills the toolchain selection combo with the available installed toolchains
	 */
	private void populateCombo() {
		// The workspace wrapper entry is left out because the radio button represents it. Sorting
		// uses the info objects' natural order before they are mapped to names.
		List<String> values =
				ToolChainRegistry.getInstance().getToolChains().stream()
				.filter(tcInfo -> !(tcInfo instanceof WorkspaceConfiguredToolChainInfo))
				.sorted()
				.map(IToolChainInfo::getName)
				.collect(Collectors.toList());

		// A stored fixed toolchain that is not installed is appended by its name, or by its raw id
		// if the registry has no entry. This lets the read-only combo still show it. For example,
		// a stored id with no registry entry becomes an extra combo item with that id as its text.
		if (!"com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace".equals(fInitialToolchainInfoId)) { //$NON-NLS-1$
			String name = getNameForId(fInitialToolchainInfoId, fInitialToolchainInfoId);
			if (!name.isEmpty() && !values.contains(name)) {
				values.add(name);
			}
		}

		fCombo.setItems(values.toArray(new String[values.size()]));
		// In workspace mode the disabled combo shows the name of the wrapped toolchain.
		if ("com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain.value.workspace".equals(fSelectedToolChainInfoId)) { //$NON-NLS-1$
			IToolChainInfo tcInfo = WorkspaceConfiguredToolChainInfo.getInstance().getWrappedInfo();
			if (tcInfo != null) {
				fCombo.setText(tcInfo.getName());
			} else {
				fCombo.deselectAll();
			}
		} else {
			fCombo.setText(getNameForId(fSelectedToolChainInfoId, fSelectedToolChainInfoId));
		}
	}

	/**
	 * Checks the validity of the selected toolchain
	 */
	public void validate() {
		// Clears any old message first, so only the current check can leave one showing.
		showErrorMessage(""); //$NON-NLS-1$
		if (fFixedButton.getSelection()) {
			String localId = getIdForName(fCombo.getText(), ""); //$NON-NLS-1$
			// Round-trips name to id to name. A combo text matching no registry name yields an
			// empty id, which triggers the error.
			boolean res = !localId.isEmpty() && !getNameForId(localId, "").isEmpty(); //$NON-NLS-1$
			if (!res ) {
				showErrorMessage("The selected toolchain is not installed."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Displays the error message in a label
	 *
	 * @param msg the message to show, an empty message hides the label
	 */
	protected void showErrorMessage(String msg) {
		fErrorMessageLabel.setText(msg);
		((GridData)fErrorMessageLabel.getLayoutData()).exclude = msg.isEmpty();
		fErrorMessageLabel.setVisible(!msg.isEmpty());
		fComposite.layout(true);
		fComposite.redraw();
		fComposite.update();
	}
}

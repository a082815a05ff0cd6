/*
 * A dialog that lists build configurations, grouped by project, whose toolchain is not installed,
 * and lets the user pick a replacement for each one. fModel maps projects to configurations and
 * feeds a three-column tree: a name column with required configurations marked " *", an editable
 * toolchain combo column and a reason column. Choices go into fStagedUpdates, and nothing changes
 * until OK is pressed. A configuration counts as valid when it has a staged choice or its current
 * toolchain id resolves in the registry. The OK button is enabled only when every required
 * configuration is valid, and other invalid configurations produce just a warning. On OK the
 * staged toolchains are applied and build info is saved once per affected project.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.settings;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.projectnatures.MCUProjectNaturesPlugin;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class ProjectSettingsResolutionDialog extends TitleAreaDialog {
    
    /**
     * Tree input and the source of every validity check; maps each project to the configurations
     * that are shown for it.
     */
    private Map<IProject, List<IConfiguration>> fModel;
    /**
     * Pending toolchain choices per configuration, applied only in okPressed; a configuration with
     * no entry keeps its current toolchain.
     */
    private Map<IConfiguration, IToolChainInfo> fStagedUpdates;
    /**
     * Configurations that must be resolved before OK is enabled.
     */
    private List<IConfiguration> fRequired;
    private TreeViewer fTreeViewer;
    
    private Image fImageProject;
    private Image fImageConfEdit;
    private Image fImageConf;
    private Button fOpenManagerButton;
    
    private class ToolchainEditingSupport extends EditingSupport {
        
        /**
         * One cell editor is shared by all rows; getCellEditor resets its items for each edited
         * configuration.
         */
        private ComboBoxCellEditor cellEditor = null;

        public ToolchainEditingSupport(ColumnViewer viewer) {
            super(viewer);
            cellEditor = new ComboBoxCellEditor(((TreeViewer) viewer).getTree(), new String[0], SWT.READ_ONLY);
            // The drop-down opens at once on mouse or programmatic activation, so one click shows
            // the list.
            cellEditor.setActivationStyle(ComboBoxCellEditor.DROP_DOWN_ON_MOUSE_ACTIVATION | ComboBoxCellEditor.DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION);
            CCombo combo = (CCombo) cellEditor.getControl();
            combo.addSelectionListener(
                    new SelectionAdapter() {
                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Closes the editor as soon as an item is picked, returns focus to the
                            // tree and re-evaluates the OK button and message.
                            cellEditor.deactivate();
                            ((TreeViewer) viewer).getTree().setFocus();
                            updateDialog();
                        }

                    }
                    );
        }
        
        @Override
        protected CellEditor getCellEditor(Object element) {
            if (element instanceof IConfiguration) {
                IConfiguration config = (IConfiguration) element;
                // Keyed by display name; of registry toolchains sharing a name, the first is kept.
                Map<String, IToolChainInfo> nameToTcInfo = ToolChainRegistry.getInstance().getToolChains().stream().collect(
                        Collectors.toMap(IToolChainInfo::getName, Function.identity(), (first, second) -> first));
                // Also offer the currently configured toolchain id; selecting it drops any staged update.
                try {
                    // If the id cannot be read, only the registry names are offered.
                    String id = ToolChainHelper.getToolChainId(config);
                    // A null value marks the current-id entry, and setValue treats null as "drop
                    // the staged update". If the id equals a registry name, this overwrites that
                    // entry with null, so picking it also clears staging.
                    nameToTcInfo.put(id, null);
                } catch (BuildException e) {
                    // ignore
                }
                // Items are sorted, for example keys {"B", "A"} become ["A", "B"]. getValue looks
                // indices up by text, so the order only has to match this array.
                cellEditor.setItems(nameToTcInfo.keySet().stream().sorted().toArray(String[]::new));
                CCombo combo = (CCombo) cellEditor.getControl();
                for (Entry<String, IToolChainInfo> entry : nameToTcInfo.entrySet()) {
                    // Combo data keyed by item text lets setValue recover the toolchain info from
                    // the selected label. Each current item's key is rewritten here, so entries
                    // left over from earlier rows never shadow them.
                    combo.setData(entry.getKey(), entry.getValue());
                }
                return cellEditor;
            }
            return null;
        }

        @Override
        protected boolean canEdit(Object element) {
            return element instanceof IConfiguration;
        }

        @Override
        protected Object getValue(Object element) {
            // Finds the label currently shown (staged choice, else registry name, else raw id) and
            // returns its index in the combo.
            String text = null;
            CCombo combo = (CCombo) cellEditor.getControl();
            try {
                IConfiguration config = (IConfiguration) element;
                String id = ToolChainHelper.getToolChainId(config);
                IToolChainInfo tcInfo = fStagedUpdates.get(config);
                if (tcInfo == null) {
                    tcInfo = ToolChainRegistry.getInstance().getToolChainInfo(id).orElse(null);
                }
                if (tcInfo != null) {
                    text = tcInfo.getName();
                } else {
                    text = id;
                }
            } catch (BuildException e) {
                // This placeholder is never an item, so it ends in the index 0 fallback.
                text = "<Unknown toolchain>";
            }
            if (text != null) {
                int index = combo.indexOf(text);
                if (index >= 0) {
                    return index;
                }
            }
            // Falls back to the first sorted item when the shown text is not in the list.
            return 0;
        }

        @Override
        protected void setValue(Object element, Object value) {
            IConfiguration config = (IConfiguration) element;
            CCombo combo = (CCombo) cellEditor.getControl();
            // Reads the selection from the combo itself rather than from value, because the
            // toolchain info is kept as data on the item text.
            String selected = combo.getItem(combo.getSelectionIndex());
            IToolChainInfo tcInfo = (IToolChainInfo) combo.getData(selected);
            if (tcInfo == null) {
                fStagedUpdates.remove(config);
            } else {
                fStagedUpdates.put(config, tcInfo);
            }
            // Refreshes this row's labels, colours and icon for the new choice, then re-checks OK.
            getViewer().update(element, null);
            updateDialog();
        }
        
    }
    
    private class NameColumnLabelProvider extends ColumnLabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof IProject) {
                return ((IProject) element).getName();
            } else if (element instanceof IConfiguration) {
                IConfiguration conf = ((IConfiguration) element);
                // Required configurations get a " *" suffix.
                return conf.getName() + (fRequired.contains(conf) ? " *" : "");
            }
            return element.toString();
        }

        @Override
        public Color getForeground(Object element) {
            if (element instanceof IConfiguration && !isValid((IConfiguration) element)) {
                return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_RED);
            }
            return super.getForeground(element);
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof IProject) {
                return fImageProject;
            } else if (element instanceof IConfiguration) {
                // The plain configuration icon marks valid rows, and the edit icon marks rows that
                // still need a toolchain.
                if (isValid((IConfiguration) element)) {
                    return fImageConf;
                } else {
                    return fImageConfEdit;
                }
            }
            return null;
        }

    }
    
    private class ToolchainColumnLabelProvider extends ColumnLabelProvider {
        
        @Override
        public String getText(Object element) {
            if (element instanceof IConfiguration) {
                IConfiguration config = (IConfiguration) element;
                try {
                    // Same resolution order as getValue: staged choice, then registry name, then
                    // raw id.
                    String id = ToolChainHelper.getToolChainId(config);
                    IToolChainInfo tcInfo = fStagedUpdates.get(config);
                    if (tcInfo == null) {
                        tcInfo = ToolChainRegistry.getInstance().getToolChainInfo(id).orElse(null);
                    }
                    if (tcInfo == null) {
                        return id;
                    } else {
                        return tcInfo.getName();
                    }
                } catch (BuildException e) {
                    return "<Unknown toolchain>";
                }
            }
            return "";
        }

        @Override
        public Color getForeground(Object element) {
            if (element instanceof IConfiguration && !isValid((IConfiguration) element)) {
                return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_RED);
            }
            return super.getForeground(element);
        }
    }
    
    private class CommentColumnLabelProvider extends ColumnLabelProvider {
        
        @Override
        public String getText(Object element) {
            if (element instanceof IConfiguration) {
                IConfiguration conf = (IConfiguration) element;
                if (!isValid(conf)) {
                    // Shown only on invalid rows, with " (required)" added for configurations that
                    // block OK.
                    return "Selected toolchain is not installed" + (fRequired.contains(conf) ? " (required)" : "");
                }
            }
            return "";
        }
    }

    public ProjectSettingsResolutionDialog(Shell shell, Map<IProject, List<IConfiguration>> invalidConfigurations, List<IConfiguration> requiredConfigs) {
        super(shell);
        this.fModel = invalidConfigurations;
        this.fRequired = requiredConfigs;
        this.fStagedUpdates = new HashMap<>();
        // Resizable, so the user can widen the columns.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        
        // Each image is loaded on its own; a failure is logged and leaves that field null, so its
        // rows have no icon and close skips it.
        try {
            fImageProject = ImageDescriptor.createFromURL(
                    MCUProjectNaturesPlugin.getDefault().getBundle().getResource("icons/STM32CubeIDE_icon_16px.png"))
                    .createImage();
        } catch (Throwable e) {
            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
        }
        
        try {
            fImageConfEdit = ImageDescriptor.createFromURL(
                    CUIPlugin.getDefault().getBundle().getResource("icons/etool16/action-editconfig.gif"))
                    .createImage();
        } catch (Throwable e) {
            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
        }
        
        try {
            fImageConf = ImageDescriptor.createFromURL(
                    CUIPlugin.getDefault().getBundle().getResource("icons/obj16/config.gif"))
                    .createImage();
        } catch (Throwable e) {
            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
        }
    }
    
    protected void updateDialog() {
        // getButton(OK) needs the button bar, which is why the first call comes from
        // createContents after super has built it.
        getButton(OK).setEnabled(isValid());
    }
    
    private boolean isValid(IConfiguration config) {
        // A staged choice counts as valid without a lookup, since every staged info comes from the
        // registry list.
        if (fStagedUpdates.containsKey(config)) {
            return true;
        }
        try {
            String id = ToolChainHelper.getToolChainId(config);
            // Valid only when the configured id maps to an installed toolchain.
            return ToolChainRegistry.getInstance().getToolChainInfo(id).isPresent();
        } catch (BuildException e) {
            return false;
        }
    }
    
    protected boolean isValid() { 
        // Clears any earlier message so a fully resolved state shows none.
        setMessage(null);
        // If even one required configuration is still invalid, the dialog shows an error and OK
        // stays disabled.
        if (!fModel.values().stream().flatMap(List::stream).filter(c -> fRequired.contains(c)).allMatch(this::isValid)) {
            setMessage(UiMessages.SettingsResolutionDialog_Error_Msg, IMessageProvider.ERROR);
            return false;
        }
        // Invalid non-required configurations only add a warning, and OK stays enabled.
        if (!fModel.values().stream().flatMap(List::stream).filter(c -> !fRequired.contains(c)).allMatch(this::isValid)) {
            setMessage(UiMessages.SettingsResolutionDialog_Warning_Msg, IMessageProvider.WARNING);
        }
        return true;
    }
    
    @Override
    protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);
        // Both the dialog area and the buttons exist only after super.createContents, so the
        // initial OK state is set here.
        updateDialog();
        return c;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainComp = (Composite) super.createDialogArea(parent);
        
        setTitle(UiMessages.SettingsResolutionDialog_Title);
        
        GridLayoutFactory.swtDefaults().applyTo(mainComp);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mainComp);
        
        fTreeViewer = new TreeViewer(mainComp, SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        fTreeViewer.setContentProvider(new ITreeContentProvider() {

            @Override
            public void inputChanged(Viewer v, Object oldInput, Object newInput) {
                // Do nothing
            }

            @Override
            public void dispose() {
                // Do nothing
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object[] getElements(Object inputElement) {
                // The root input is the model map, and its elements are the projects.
                if (inputElement instanceof Map) {
                    Map<IProject, List<IConfiguration>> map = (Map<IProject, List<IConfiguration>>) inputElement;
                    return map.keySet().toArray();
                } else if (inputElement instanceof IProject) {
                    // A project's children are its configuration list from fModel.
                    IProject project = (IProject) inputElement;
                    List<IConfiguration> list = fModel.get(project);
                    if (list != null) {
                        return list.toArray();
                    }
                }
                return new Object[0];
            }

            @Override
            public Object[] getChildren(Object parent) {
                // Delegating to getElements means configurations, which are neither Map nor
                // IProject, have no children.
                return getElements(parent);
            }

            @Override
            public Object getParent(Object element) {
                if (element instanceof Map) {
                    return fModel;
                } else if (element instanceof IConfiguration) {
                    // Linear scan for the project whose list contains the configuration.
                    for (Entry<IProject, List<IConfiguration>> ent : fModel.entrySet()) {
                        if (ent.getValue().contains(element)) {
                            return ent.getKey();
                        }
                    }
                }
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                if (element instanceof IProject) {
                    List<IConfiguration> list = fModel.get(element);
                    return !list.isEmpty();
                }
                return false;
            }
        });
        GridDataFactory.fillDefaults().grab(true, true).applyTo(fTreeViewer.getTree());
        fTreeViewer.getTree().setHeaderVisible(true);
        
        TreeViewerColumn nameColumn = new TreeViewerColumn(fTreeViewer, SWT.LEFT);
        nameColumn.getColumn().setText(UiMessages.SettingsResolutionDialog_Col_Name);
        nameColumn.getColumn().setWidth(130);
        nameColumn.setLabelProvider(new NameColumnLabelProvider());
        
        TreeViewerColumn toolchainColumn = new TreeViewerColumn(fTreeViewer, SWT.LEFT);
        toolchainColumn.getColumn().setText(UiMessages.SettingsResolutionDialog_Col_Toolchain);
        toolchainColumn.getColumn().setWidth(250);
        toolchainColumn.setLabelProvider(new ToolchainColumnLabelProvider());
        // Only the toolchain column is editable.
        toolchainColumn.setEditingSupport(new ToolchainEditingSupport(toolchainColumn.getViewer()));
        
        TreeViewerColumn commentColumn = new TreeViewerColumn(fTreeViewer, SWT.LEFT);
        commentColumn.getColumn().setText(UiMessages.SettingsResolutionDialog_Col_Reason);
        commentColumn.getColumn().setWidth(150);
        commentColumn.setLabelProvider(new CommentColumnLabelProvider());
        
        fOpenManagerButton = new Button(mainComp, SWT.PUSH);
        fOpenManagerButton.setText(UiMessages.PreferencePage_Open_Toolchain_Manager);
        GridDataFactory.swtDefaults().align(SWT.END, SWT.TOP).grab(true, false).span(1, 2).applyTo(fOpenManagerButton);
        
        fOpenManagerButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
        		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
        				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
        				"com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage",
        				null, 
        				null);
        		if (dialog != null) {
        			// The preference dialog is modal, so the refresh below runs only after the
        			// user leaves the page, when newly installed toolchains may now resolve.
        			dialog.open();
        			// update the tree, and OK and the message with it
        			fTreeViewer.refresh();
        			updateDialog();
        		} else {
        			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Error...", 
        					"An error uccured, unable to open the preferences..." 
        							+ "\n\n"
        					  + "Try access it manually through the menu: Windows > Preferences > STM32Cube > Toolchain Manager");
        		}
            }
        });
        
        // The whole model is the input, and expandAll puts every configuration in view at once.
        fTreeViewer.setInput(fModel);
        fTreeViewer.expandAll();
        
        return mainComp;
    }
    
    @Override
    public boolean close() {
        boolean closed = super.close();
        // The dialog created its three images, so they go with its shell.
        Stream.of(fImageProject, fImageConfEdit, fImageConf).filter(Objects::nonNull).forEach(Image::dispose);
        return closed;
    }
    
    @Override
    protected void okPressed() {
        // A set, so build info is saved once per project even when several of its configurations
        // change.
        Set<IProject> projects = new HashSet<>();
        for (Entry<IConfiguration, IToolChainInfo> entry : fStagedUpdates.entrySet()) {
            try {
                // A failure is logged and the loop moves on; a configuration that failed does not
                // add its project to the save set.
                BuildSetupUtilities.setToolchain(entry.getKey(), entry.getValue());
                
                IResource owner = entry.getKey().getOwner();
                if (owner instanceof IProject) {
                    projects.add((IProject) owner);
                } else {
                    // A configuration whose owner is not a project is updated but never saved
                    // here.
                    MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.toolchain.ui", String.format("Owner for %s is not of type IProject: %s", entry.getKey(), owner.getClass())); 
                }
            } catch (CoreException e) {
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e);
            }
        }
        for (IProject project : projects) {
            // The true flag forces the updated build info to be written.
            ManagedBuildManager.saveBuildInfo(project, true);
        }
        // Closes with the OK return code even if some updates failed.
        super.okPressed();
    }

}

/*
 * Builds a workbench preference page with two tables: one lists toolchain infos from
 * ToolChainRegistry together with p2 units that can still be installed, the other lists LLVM
 * units. The user can add, edit or remove local toolchains, install or uninstall units, and choose
 * a workspace default toolchain. createContents builds the widgets, attaches the listeners, reads
 * the two defaults and then calls loadUnits. loadUnits fills fModel on the UI thread and schedules
 * a background Job that adds the newest available unit for each toolchain id, then pushes the
 * result back through syncExec. The label providers, updateButtons and the arrow painter all read
 * the shared fModel, fRequiredInfos, fInstalledInfos and default fields.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;
import com.st.stm32cube.ide.mcu.externaltools.IMCUExternalTool;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;
import com.st.stm32cube.ide.mcu.p2.IUsNotFoundException;
import com.st.stm32cube.ide.mcu.p2.P2Utils;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.armnone.ToolChainVersion;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ui.Activator;
import com.st.stm32cube.ide.mcu.toolchain.ui.UiMessages;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * Arm Toolchain Preference page.
 */
public class MCUToolchainManagerPreferencePage extends PreferencePage
        implements IWorkbenchPreferencePage, IMCUPreferencePageProvider {

    /**
     * Identifier returned by getPreferencePageId; it equals the fully qualified name of this
     * class.
     */
    public static final String PAGE_ID = "com.st.stm32cube.ide.mcu.toolchain.ui.preferences.MCUToolchainManagerPreferencePage"; //$NON-NLS-1$
    /**
     * Fallback text that the label providers and name helpers return for elements that are neither
     * an IToolChainInfo nor an IInstallableUnit.
     */
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    private Button fAddLocalButton;
    private Button fEditLocalButton;
    /**
     * updateButtons changes the text and enabled state of this button on each selection:
     * "Remove..." for a local info, Uninstall for a registry info and Install for an available
     * unit.
     */
    private Button fMultiActionButton;
    /**
     * Enabled only while the progress row is hidden, because updateProgressVisibility sets it to
     * the opposite of the row's visibility.
     */
    private Button fReloadButton;
    private Button fSetDefaultButton;
    /**
     * Clears the user-chosen default. updateButtons enables it only when fSelectedDefaultToolchain
     * is non-null.
     */
    private Button fRestoreDefaultButton;

    /**
     * Shows Install or Uninstall for the selected LLVM unit, depending on whether p2 reports that
     * unit as installed.
     */
    private Button fMultiActionLLVMButton;

    private TableViewer fToolchainsViewer;
    private TableViewer fLLvmViewer;

    /**
     * Holds the fetch label and bar. It is visible and kept in the layout only while a toolchain
     * fetch runs.
     */
    private Composite fProgressComp;
    private ProgressBar fProgressBar;
    private Label fProgressLabel;
    /**
     * The latest scheduled fetch job, kept so that the next load or dispose can cancel it.
     */
    private Job fToolchainLoaderJob;
    private Job fLLVMLoaderJob;
    /**
     * Registry's bundled default. The default column draws it with the gray arrow only while no
     * user default is chosen.
     */
    private IToolChainInfo fBundledDefaultToolchain;
    /**
     * User-chosen default, or null when the bundled default applies. It is compared by identity
     * (==) in getImage, updateButtons and the Remove handler.
     */
    private IToolChainInfo fSelectedDefaultToolchain;
    /**
     * Input of the toolchain table. It mixes IToolChainInfo elements added on the UI thread with
     * IInstallableUnit elements added by the fetch job.
     */
    private Set<Object> fModel;
    /**
     * Input of the LLVM table. Only the LLVM fetch job adds to it, and it holds IInstallableUnit
     * elements only.
     */
    private Set<Object> fLlvmModel;
    /**
     * Infos whose installed unit is required by the product unit. They render in gray italics, and
     * updateButtons keeps Uninstall disabled for them.
     */
    private Set<IToolChainInfo> fRequiredInfos;
    /**
     * Maps each info to the installed p2 unit it was matched with in loadUnits. Infos missing from
     * this map cannot be uninstalled from the page, and they open the edit wizard on double-click.
     */
    private Map<IToolChainInfo, IInstallableUnit> fInstalledInfos;

    /**
     * Constructor.
     */
    public MCUToolchainManagerPreferencePage() {
        // The inherited Defaults and Apply buttons are hidden. The default choice goes to the
        // registry at once in updateSelectedDefaultToolChain, and the page adds its own Restore
        // Defaults button.
        super(UiMessages.PreferencePage_Toolchain_PageDescription_Title);
        setDescription(UiMessages.PreferencePage_Toolchain_Desc_Text);
        noDefaultAndApplyButton();

        // The fetch jobs add to the models while the UI thread changes and shows them.
        fModel = ConcurrentHashMap.newKeySet();
        fLlvmModel = ConcurrentHashMap.newKeySet();
        // Plain collections are used here because only UI-thread code reads or writes these two:
        // loadUnits, the label providers and the listeners.
        fRequiredInfos = new HashSet<>();
        fInstalledInfos = new HashMap<>();
    }

    @Override
    public String getPrimaryCategoryHyperLinkLabelSuffix() {
        return UiMessages.PreferencePage_Toolchain_PageHyperLink_Label;
    }

    @Override
    public String getPreferencePageId() {
        return PAGE_ID;
    }

    @Override
    public void dispose() {
        if (fToolchainLoaderJob != null) {
            fToolchainLoaderJob.cancel();
        }
        if (fLLVMLoaderJob != null) {
            fLLVMLoaderJob.cancel();
        }
        super.dispose();
    }

    @Override
    protected Control createContents(Composite parent) {
        // Two-column grid: each table takes the left column and its button column the right one,
        // while the section labels span both.
        Composite pageArea = new Composite(parent, SWT.NONE);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(pageArea);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(pageArea);

        // Leading newline adds space between sections
        Label gccLabel = new Label(pageArea, SWT.NONE);
        gccLabel.setText("\n" + UiMessages.PreferencePage_Toolchain_GCC);
        gccLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(gccLabel);

        Label noteDefaultLabel = new Label(pageArea, SWT.NONE);
        noteDefaultLabel.setText(UiMessages.PreferencePage_Toolchain_Note_Default);
        noteDefaultLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(noteDefaultLabel);

        // Single selection, because every listener acts on getFirstElement only.
        fToolchainsViewer = new TableViewer(pageArea, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        fToolchainsViewer.setContentProvider(ArrayContentProvider.getInstance());
        Table toolchainsTable = fToolchainsViewer.getTable();
        toolchainsTable.setHeaderVisible(true);
        toolchainsTable.setLinesVisible(true);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(toolchainsTable);
        TableViewerColumn defaultColumn = new TableViewerColumn(fToolchainsViewer, SWT.NONE);
        defaultColumn.getColumn().setWidth(50);
        defaultColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_Default_Column);
        // This column shows no text; its provider paints an arrow next to the current default.
        defaultColumn.setLabelProvider(new DefaultColumnLabelProvider(fToolchainsViewer));
        TableViewerColumn nameColumn = new TableViewerColumn(fToolchainsViewer, SWT.NONE);
        nameColumn.getColumn().setWidth(300);
        nameColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_Name_Column);
        nameColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Registry infos show their own name, and available units show "name (version)"
                // built from their p2 properties by toName.
                if (element instanceof IToolChainInfo || element instanceof IInstallableUnit) {
                    return toName(element);
                }
                return EMPTY_STRING;
            }

            @Override
            public Font getFont(Object element) {
                // Required infos are set apart with italics so the user can see why Uninstall
                // stays disabled for them.
                if (element instanceof IToolChainInfo && fRequiredInfos.contains(element)) {
                    return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
                }
                return null;
            }

            @Override
            public Color getForeground(Object element) {
                if (element instanceof IToolChainInfo && fRequiredInfos.contains(element)) {
                    return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
                }
                return null;
            }

        });

        TableViewerColumn stateColumn = new TableViewerColumn(fToolchainsViewer, SWT.NONE);
        stateColumn.getColumn().setWidth(160);
        stateColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_State_Column);
        stateColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof IToolChainInfo) {
                    IToolChainInfo info = (IToolChainInfo)element;
                    // An info that is both installed and required is reported as shipped with the
                    // product build, not as a plain install.
                    if (fInstalledInfos.containsKey(info) && fRequiredInfos.contains(info)) {
                        String buildId = "Unknown"; //$NON-NLS-1$
                        try {
                            // Takes the second space-separated token of the eclipse.buildId system
                            // property, so "X 1.2.3" gives "1.2.3". A missing property or a value
                            // with no space throws, and the catch leaves "Unknown".
                            buildId = System.getProperty("eclipse.buildId").split(" ")[1]; //$NON-NLS-1$ //$NON-NLS-2$
                        } catch (Throwable t) {
                            // Ignore error
                        }
                        return NLS.bind("Installed with STM32CubeIDE {0}", buildId); //$NON-NLS-1$
                    }
                    // A non-required info reads Installed even when no unit was matched to it in
                    // fInstalledInfos.
                    if  (info.isLocal()) {
                        return "Local"; //$NON-NLS-1$
                    } else {
                        return UiMessages.PreferencePage_Toolchain_State_Installed;
                    }
                } else if (element instanceof IInstallableUnit) {
                    // Units in fModel come only from the fetch job, which skips ids already
                    // covered by an info, so each one shown is an available unit.
                    return UiMessages.PreferencePage_Toolchain_State_Available;
                }
                return EMPTY_STRING;
            }

            @Override
            public Font getFont(Object element) {
                if (element instanceof IToolChainInfo && fRequiredInfos.contains(element)) {
                    return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
                }
                return null;
            }

            @Override
            public Color getForeground(Object element) {
                if (element instanceof IToolChainInfo && fRequiredInfos.contains(element)) {
                    return PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
                }
                return null;
            }

        });

        // Sorts rows by type name and then by ToolChainVersion, both ascending. For example, two
        // infos of the same type with versions 12.3 and 11.3 list 11.3 first, and an available
        // unit of that type sorts in among them by its version property.
        fToolchainsViewer.setComparator(new ViewerComparator() {

            @Override
            public int compare(Viewer viewer, Object e1, Object e2) {
                String n1 = toTypeName(e1);
                String n2 = toTypeName(e2);
                int cmp = n1.compareTo(n2);
                if (cmp != 0) {
                    return cmp;
                }
                ToolChainVersion v1 = toVersion(e1);
                ToolChainVersion v2 = toVersion(e2);
                cmp = v1.compareTo(v2);
                if (cmp != 0) {
                    return cmp;
                }
                return 0;
            }

        });

        // Button column that sits to the right of the toolchain table, aligned to its top.
        Composite toolchainButtonsComposite = new Composite(pageArea, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(toolchainButtonsComposite);
        GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.TOP).grab(false, true).applyTo(toolchainButtonsComposite);

        // One shared factory, so every button fills the column width and the buttons line up.
        GridDataFactory buttonGdFactory = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false);
        fAddLocalButton = new Button(toolchainButtonsComposite, SWT.PUSH);
        fAddLocalButton.setText("Add Local..."); //$NON-NLS-1$
        buttonGdFactory.applyTo(fAddLocalButton);
        fEditLocalButton = new Button(toolchainButtonsComposite, SWT.PUSH);
        fEditLocalButton.setText("Edit Local..."); //$NON-NLS-1$
        buttonGdFactory.applyTo(fEditLocalButton);
        fMultiActionButton = new Button(toolchainButtonsComposite, SWT.PUSH);
        fMultiActionButton.setText(UiMessages.PreferencePage_Toolchain_Uninstall_Button);
        buttonGdFactory.applyTo(fMultiActionButton);
        fReloadButton = new Button(toolchainButtonsComposite, SWT.PUSH);
        fReloadButton.setText(UiMessages.PreferencePage_Toolchain_Reload_Button);
        fReloadButton.setToolTipText(UiMessages.PreferencePage_Toolchain_Reload_Tooltip);
        // Starts disabled; the first call to updateProgressVisibility(false), when the fetch ends,
        // turns it on.
        fReloadButton.setEnabled(false);
        buttonGdFactory.applyTo(fReloadButton);
        fSetDefaultButton = new Button(toolchainButtonsComposite, SWT.PUSH);
        fSetDefaultButton.setText(UiMessages.PreferencePage_Toolchain_SetDefault_Button);
        // Enabled later by updateButtons, once an info that is not the current default is
        // selected.
        fSetDefaultButton.setEnabled(false);
        buttonGdFactory.applyTo(fSetDefaultButton);

        // Created on parent, not on pageArea, so the row lies below the two-column grid.
        // updateProgressVisibility casts its layout data to GridData, so the GridData set here
        // must stay.
        fProgressComp = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(-1, 1).applyTo(fProgressComp);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(fProgressComp);

        fProgressLabel = new Label(fProgressComp, SWT.NONE);
        fProgressLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
        fProgressLabel.setForeground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
        fProgressLabel.setText(UiMessages.PreferencePage_Toolchain_Fetching_Repo);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(fProgressLabel);

        fProgressBar = new ProgressBar(fProgressComp, SWT.SMOOTH);
        // Matches the label background so the thin bar blends into the row.
        fProgressBar.setBackground(fProgressLabel.getBackground());
        fProgressBar.setMinimum(0);
        // The range 0..100 matches the percentage that the job's worked() computes.
        fProgressBar.setMaximum(100);
        // A height hint of 5 pixels keeps the bar a thin strip under the label.
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(SWT.DEFAULT, 5).applyTo(fProgressBar);

        // Also a child of parent, placed after the progress row and aligned to the bottom right.
        fRestoreDefaultButton = new Button(parent, SWT.PUSH);
        fRestoreDefaultButton.setText("Restore Defaults"); //$NON-NLS-1$
        fRestoreDefaultButton.setEnabled(false);
        GridDataFactory.swtDefaults().span(2, 1).align(SWT.RIGHT, SWT.BOTTOM).applyTo(fRestoreDefaultButton);

        // LLVM
        Label llvmLabel = new Label(pageArea, SWT.NONE);
        llvmLabel.setText("\n" + UiMessages.PreferencePage_Toolchain_LLVM);
        llvmLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(llvmLabel);

        Label noteLlvmLabel = new Label(pageArea, SWT.NONE);
        noteLlvmLabel.setText(UiMessages.PreferencePage_Toolchain_LLVM_Note);
        noteLlvmLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(noteLlvmLabel);

        // LLVM
        fLLvmViewer = new TableViewer(pageArea, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        fLLvmViewer.setContentProvider(ArrayContentProvider.getInstance());
        Table llvmTable = fLLvmViewer.getTable();
        llvmTable.setHeaderVisible(true);
        llvmTable.setLinesVisible(true);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(llvmTable);

        TableViewerColumn nameLLVMColumn = new TableViewerColumn(fLLvmViewer, SWT.NONE);
        nameLLVMColumn.getColumn().setWidth(300);
        nameLLVMColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_Name_Column);
        // LLVM names come from their own unit properties, in the same "name (version)" form as
        // toName.
        nameLLVMColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof IInstallableUnit) {
                    IInstallableUnit iu = (IInstallableUnit) element;

                    String typeName = iu.getProperty("stm32cubeide_llvm_name", null); //$NON-NLS-1$
                    String version = iu.getProperty("stm32cubeide_llvm_version", null); //$NON-NLS-1$

                    // When the plug-in runs with debugging on, the exact p2 version is appended,
                    // so "X (1.0)" becomes "X (1.0 <p2 version>)".
                    if (Activator.getDefault().isDebugging()) {
                        version = version + " " + iu.getVersion().toString(); //$NON-NLS-1$
                    }
                    return String.format("%s (%s)", typeName, version); //$NON-NLS-1$
                }
                return EMPTY_STRING;
            }

            @Override
            public Font getFont(Object element) {
                return null;
            }

            @Override
            public Color getForeground(Object element) {
                return null;
            }
        });

        TableViewerColumn stateLLVMColumn = new TableViewerColumn(fLLvmViewer, SWT.NONE);
        stateLLVMColumn.getColumn().setWidth(160);
        stateLLVMColumn.getColumn().setText(UiMessages.PreferencePage_Toolchain_State_Column);
        stateLLVMColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof IInstallableUnit) {
                    IInstallableUnit iu = (IInstallableUnit)element;
                    // Asks p2 each time the cell is labelled, so a refresh after install or
                    // uninstall shows the new state.
                    if (P2Utils.isIUInstalled(iu, new NullProgressMonitor())) {
                        return UiMessages.PreferencePage_Toolchain_State_Installed;
                    }
                    return UiMessages.PreferencePage_Toolchain_State_Available;

                }
                return EMPTY_STRING;
            }

            @Override
            public Font getFont(Object element) {
                return null;
            }

            @Override
            public Color getForeground(Object element) {
                return null;
            }

        });

        Composite llvmButtonsComposite = new Composite(pageArea, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(llvmButtonsComposite);
        GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.TOP).grab(false, true).applyTo(llvmButtonsComposite);

        GridDataFactory buttonllvmGdFactory = GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false);

        fMultiActionLLVMButton = new Button(llvmButtonsComposite, SWT.PUSH);
        fMultiActionLLVMButton.setText(UiMessages.PreferencePage_Toolchain_Install_Button);
        // Stays disabled until the LLVM selection listener sets its text and enables it.
        fMultiActionLLVMButton.setEnabled(false);
        buttonllvmGdFactory.applyTo(fMultiActionLLVMButton);
        // Note row added at the end of the grid, spanning both columns.
        Label noteLabel = new Label(pageArea, SWT.NONE);
        noteLabel.setText(UiMessages.PreferencePage_Toolchain_Note_Label);
        noteLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(noteLabel);

        // Listeners are attached before loading, so the selection that loadUnits sets through
        // updateTableSelection already runs updateButtons. The defaults are read before loadUnits
        // because updateTableSelection falls back to them.
        initListeners();
        loadDefaultToolchains();
        loadUnits(true);

        initLLVMListeners();
        loadLLVMUnits(true);

        return pageArea;
    }

    /**
     * Name column text: an info's own name, or a unit's name and version properties joined as
     * "name (version)". With debugging on, the p2 version follows the version inside the
     * parentheses.
     */
    private String toName(Object o) {
        if (o instanceof IToolChainInfo) {
            return ((IToolChainInfo)o).getName();
        }else if (o instanceof IInstallableUnit) {
            IInstallableUnit iu = (IInstallableUnit) o;
            String typeName = iu.getProperty("stm32cubeide_toolchain_name_v2", null); //$NON-NLS-1$
            String version = iu.getProperty("stm32cubeide_toolchain_version_v2", null); //$NON-NLS-1$
            if (Activator.getDefault().isDebugging()) {
                version = version + " " + iu.getVersion().toString(); //$NON-NLS-1$
            }
            return String.format("%s (%s)", typeName, version); //$NON-NLS-1$
        }
        return EMPTY_STRING;
    }
    /**
     * Primary sort key: an info's type name, or the unit's toolchain-name property, which is the
     * same property toName shows first.
     */
    private String toTypeName(Object o) {
        if (o instanceof IToolChainInfo) {
            return ((IToolChainInfo)o).getTypeName();
        } else if (o instanceof IInstallableUnit) {
            IInstallableUnit iu = (IInstallableUnit) o;
            return iu.getProperty("stm32cubeide_toolchain_name_v2", null); //$NON-NLS-1$
        }
        return EMPTY_STRING;
    }

    /**
     * Secondary sort key. Units are parsed from their version property, and any other element gets
     * ToolChainVersion.EMPTY.
     */
    private ToolChainVersion toVersion(Object o) {
        if (o instanceof IToolChainInfo) {
            return ToolChainVersion.create((IToolChainInfo)o);
        } else if (o instanceof IInstallableUnit) {
            IInstallableUnit iu = (IInstallableUnit) o;
            String version = iu.getProperty("stm32cubeide_toolchain_version_v2", null); //$NON-NLS-1$
            return ToolChainVersion.create(version);
        }
        return ToolChainVersion.EMPTY;
    }

    /**
     * Must run on the UI thread; the job calls it through syncExec. Setting exclude together with
     * visibility lets the grid give back the row's space when it is hidden, and Reload is enabled
     * only when the row is hidden.
     */
    private void updateProgressVisibility(boolean visible) {
        if (!fProgressComp.isDisposed()) {
            fProgressComp.setVisible(visible);
            ((GridData) fProgressComp.getLayoutData()).exclude = !visible;
            fProgressComp.getParent().redraw();
            fReloadButton.setEnabled(!visible);
        }
    }

    private void loadDefaultToolchains() {
        // Both defaults are looked up again on each load, so that after a reload the page shows
        // the same defaults as a freshly opened one, also when the user default was uninstalled.
        fBundledDefaultToolchain = ToolChainRegistry.getInstance().getDefaultBundledToolChain();
        // An empty Optional becomes null, which means no user default is chosen and the bundled
        // default applies.
        fSelectedDefaultToolchain = ToolChainRegistry.getInstance().getWorkspaceConfiguredToolChain().
                orElse(null);
    }

    /**
     * Wires the toolchain table and its buttons. Each handler reads the first selected element and
     * works on fModel, the registry or p2.
     */
    private void initListeners() {
        // Every selection change recomputes all button texts and enabled states in one place.
        fToolchainsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateButtons();
            }
        });

        // Double-clicking an info with no matched installed unit opens the wizard prefilled from
        // it. On OK, the wizard saves into that info, and the same object is refreshed and
        // selected again.
        fToolchainsViewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                Object element = fToolchainsViewer.getStructuredSelection().getFirstElement();
                // A double-click on empty space or with no selection does nothing.
                if (element == null) {
                    return;
                }
                if (element instanceof IToolChainInfo) {
                    IToolChainInfo info = (IToolChainInfo)element;
                    if (!fInstalledInfos.containsKey(info)) {
                        LocalToolChainWizard wizard = new LocalToolChainWizard(info);
                        WizardDialog dialog = new WizardDialog(getShell(), wizard);
                        if (dialog.open() == WizardDialog.OK) {
                            wizard.save(info);
                            fToolchainsViewer.refresh();
                            fToolchainsViewer.setSelection(new StructuredSelection(info));
                        }
                    }
                }
            }
        });

        fAddLocalButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // wizard.save() returns the new info, or null, which leaves the model unchanged.
                // The info is added to fModel directly, so it shows without a reload.
                LocalToolChainWizard wizard = new LocalToolChainWizard();
                WizardDialog dialog = new WizardDialog(getShell(), wizard);
                if (dialog.open() == WizardDialog.OK) {
                    IToolChainInfo info = wizard.save();
                    if (info != null) {
                        fModel.add(info);
                        fToolchainsViewer.refresh();
                        fToolchainsViewer.setSelection(new StructuredSelection(info));
                    }
                }
            }
        });
        fEditLocalButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Object element = fToolchainsViewer.getStructuredSelection().getFirstElement();
                if (element == null) {
                    return;
                }
                if (element instanceof IToolChainInfo) {
                    IToolChainInfo info = (IToolChainInfo)element;
                    // Same guard as the double-click handler: infos matched to an installed unit
                    // are not edited here.
                    if (!fInstalledInfos.containsKey(info)) {
                        LocalToolChainWizard wizard = new LocalToolChainWizard(info);
                        WizardDialog dialog = new WizardDialog(getShell(), wizard);
                        if (dialog.open() == WizardDialog.OK) {
                            wizard.save(info);
                            fToolchainsViewer.refresh();
                            fToolchainsViewer.setSelection(new StructuredSelection(info));
                        }
                    }
                }
            }
        });
        fMultiActionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Object element = fToolchainsViewer.getStructuredSelection().getFirstElement();
                if (element == null) {
                    return;
                }
                if (element instanceof IToolChainInfo) {
                    IToolChainInfo tcInfo = (IToolChainInfo)element;
                    // Local infos are removed from the registry and the model. If the removed info
                    // was the user default, the default is also cleared in the registry, so the
                    // bundled default takes over.
                    if (tcInfo.isLocal()) {
                        if (MessageDialog.openQuestion(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
                                "Confirm toolchain removal", //$NON-NLS-1$
                                NLS.bind("Are you sure you want to remove {0}?", tcInfo.getName()))) { //$NON-NLS-1$
                            ToolChainRegistry.getInstance().removeLocalToolChain(tcInfo);
                            fModel.remove(tcInfo);
                            if (fSelectedDefaultToolchain == tcInfo) {
                                updateSelectedDefaultToolChain(null);
                            }
                            fToolchainsViewer.refresh();
                        }
                    } else {
                        // Required infos are only logged. updateButtons normally keeps the button
                        // disabled for them.
                        if (fRequiredInfos.contains(tcInfo)) {
                            MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.toolchain.ui", String.format("In required: %s", tcInfo.getFullQualifiedId())); //$NON-NLS-1$ //$NON-NLS-2$
                        } else if (!fInstalledInfos.containsKey(tcInfo)) {
                            MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mcu.toolchain.ui", String.format("Not in installed: %s", tcInfo.getFullQualifiedId())); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            // Uninstall the feature that provides the toolchain
                            IInstallableUnit iu = fInstalledInfos.get(tcInfo);
                            // When no unit is mapped, the unit is looked up through the compiler
                            // tool: first its bundle's first fragment, then the installed unit
                            // named after that fragment, and finally the first feature that
                            // contains that unit.
                            if (iu == null) {
                                try {
                                    IMCUExternalTool t = MCUExternalToolsPlugin.getCompilerTool(tcInfo.getFullQualifiedId());
                                    if (t != null) {
                                        Set<IInstallableUnit> ius = null;
                                        Bundle[] fragments = Platform.getFragments(Platform.getBundle(t.getBundleId()));
                                        // Only the first fragment of the bundle is considered.
                                        if (fragments != null && fragments.length > 0) {
                                            ius = P2Utils.getInstalledIU(fragments[0].getSymbolicName(), null, new NullProgressMonitor());
                                        }
                                        if (ius != null && ius.size() > 0) {
                                            ius = P2Utils.getFeatureFromIU(ius.stream().findFirst().get(), new NullProgressMonitor());
                                            iu = ius.stream().findFirst().orElse(null);
                                        }
                                    }
                                } catch (IllegalArgumentException | InterruptedException | URISyntaxException | IOException e) {
                                    MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                                }
                            }
                            if (iu != null) {
                                try {
                                    // Exceptions are only logged; the table keeps its rows until
                                    // the next load.
                                    P2Utils.uninstall(Arrays.asList(iu), true, true, true, new NullProgressMonitor());
                                } catch (ProvisionException e) {
                                    MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                                }
                            } else {
                                // Shown when neither the map nor the fragment lookup yields a unit
                                // to uninstall.
                                MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Error...", //$NON-NLS-1$
                                        NLS.bind("The toochain {0} can't be uninstalled.", tcInfo.getName())); //$NON-NLS-1$
                            }
                        }
                    }
                } else if (element instanceof IInstallableUnit) {
                    // Selecting an available unit installs it through p2; a failure is only
                    // logged.
                    IInstallableUnit iu = (IInstallableUnit)element;
                    try {
                        P2Utils.install(Arrays.asList(iu), true, true, false, new NullProgressMonitor());
                    } catch (ProvisionException e) {
                        MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                    }
                }
            }
        });
        fReloadButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                P2Utils.clearResolveModalCache();
                // Shows the progress row and disables Reload right away, before the synchronous
                // part of loadUnits queries p2.
                updateProgressVisibility(true);
                // Passing false re-adds the installed infos from the registry, while the local ones
                // stay in the model, as described in loadUnits.
                loadUnits(false);
                // Runs after loadUnits, so the immediate selection in loadUnits still uses the
                // previous defaults. The job's final updateTableSelection sees the reloaded ones.
                loadDefaultToolchains();
            }
        });
        fSetDefaultButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Only infos can become the default; for available units, updateButtons keeps this
                // button disabled.
                Object element = fToolchainsViewer.getStructuredSelection().getFirstElement();
                if (element instanceof IToolChainInfo) {
                    updateSelectedDefaultToolChain((IToolChainInfo)element);
                }
            }
        });

        fRestoreDefaultButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Passing null clears the registry setting, so the bundled default gets the gray
                // arrow again.
                updateSelectedDefaultToolChain(null);
            }
        });
    }

    /**
     * Wires the LLVM table. Its single button installs or uninstalls the selected unit, depending
     * on p2's current state.
     */
    private void initLLVMListeners() {
        fLLvmViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Button text follows the selected unit's installed state. A selection without a
                // unit leaves the button as it was.
                Object element = fLLvmViewer.getStructuredSelection().getFirstElement();
                if (element instanceof IInstallableUnit) {
                    IInstallableUnit iu = (IInstallableUnit)element;
                    if (!P2Utils.isIUInstalled(iu, new NullProgressMonitor())) {
                        fMultiActionLLVMButton.setText(UiMessages.PreferencePage_Toolchain_Install_Button);
                        fMultiActionLLVMButton.setEnabled(true);
                    } else {
                        fMultiActionLLVMButton.setText(UiMessages.PreferencePage_Toolchain_Uninstall_Button);
                        fMultiActionLLVMButton.setEnabled(true);
                    }
                    // Lays the button out again, so that its whole new text shows.
                    fMultiActionLLVMButton.requestLayout();
                }
            }
        });
        fMultiActionLLVMButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                Object element = fLLvmViewer.getStructuredSelection().getFirstElement();
                if (element == null) {
                    return;
                }
                if (element instanceof IInstallableUnit) {
                    IInstallableUnit iu = (IInstallableUnit)element;
                    // The installed state is asked again at click time, so the action matches p2
                    // even if the label has not caught up.
                    if (!P2Utils.isIUInstalled(iu, new NullProgressMonitor())) {
                        try {
                            P2Utils.install(Arrays.asList(iu), true, true, false, new NullProgressMonitor());
                        } catch (ProvisionException e) {
                            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                        }
                    } else {
                        try {
                            P2Utils.uninstall(Arrays.asList(iu), true, true, false, new NullProgressMonitor());
                        } catch (ProvisionException e) {
                            MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                        }
                    }
                    // Shows the new state, and the button text for it through the selection listener.
                    fLLvmViewer.refresh();
                    fLLvmViewer.setSelection(fLLvmViewer.getSelection());
                }
            }
        });
    }

    /**
     * Writes the choice to the registry at once, with null clearing it. The refresh redraws the
     * arrows, and updateButtons updates Set Default and Restore Defaults.
     */
    private void updateSelectedDefaultToolChain(IToolChainInfo info) {
        fSelectedDefaultToolchain = info;
        ToolChainRegistry.getInstance().setWorkspaceConfiguredToolChainId(info);
        fToolchainsViewer.refresh();
        updateButtons();
    }

    /**
     * Derives every toolchain button from the first selected element. For example, a local info
     * enables Edit and Remove; a registry info that is installed but not required enables
     * Uninstall; an available unit enables Install only; and no selection leaves just Add Local
     * enabled.
     */
    private void updateButtons() {
        Object element = fToolchainsViewer.getStructuredSelection().getFirstElement();
        if (element instanceof IToolChainInfo) {
            IToolChainInfo info = (IToolChainInfo)element;
            fAddLocalButton.setEnabled(true);
            if (info.isLocal()) {
                fEditLocalButton.setEnabled(true);
                fMultiActionButton.setText("Remove..."); //$NON-NLS-1$
                fMultiActionButton.setEnabled(true);
            } else {
                fEditLocalButton.setEnabled(false);
                fMultiActionButton.setText(UiMessages.PreferencePage_Toolchain_Uninstall_Button);
                if (fInstalledInfos.containsKey(info)) {
                    // Uninstall is possible only for an info that was matched to an installed unit
                    // and that the product does not require.
                    fMultiActionButton.setEnabled(!fRequiredInfos.contains(info));
                } else {
                    fMultiActionButton.setEnabled(false);
                }
            }
            // Identity check: Set Default is disabled only when the selected object is the very
            // one stored as the user default.
            fSetDefaultButton.setEnabled(fSelectedDefaultToolchain != info);
        } else if (element instanceof IInstallableUnit) {
            fAddLocalButton.setEnabled(true);
            fEditLocalButton.setEnabled(false);
            fMultiActionButton.setText(UiMessages.PreferencePage_Toolchain_Install_Button);
            fMultiActionButton.setEnabled(true);
            fSetDefaultButton.setEnabled(false);
        } else {
            fAddLocalButton.setEnabled(true);
            fEditLocalButton.setEnabled(false);
            fMultiActionButton.setEnabled(false);
            fSetDefaultButton.setEnabled(false);
        }
        // Restore Defaults depends only on whether a user default exists, not on the selection.
        fRestoreDefaultButton.setEnabled(fSelectedDefaultToolchain != null);
    }

    /**
     * Chooses what to select: the given element first, then the user default, then the bundled
     * default. On a fresh page with no user default, the bundled default ends up selected.
     */
    private void updateTableSelection(Object selection) {
        if (selection == null) {
            selection = fSelectedDefaultToolchain;
        }
        if (selection == null) {
            selection = fBundledDefaultToolchain;
        }
        // Also reached from the job's syncExec after the page may have closed, hence the disposed
        // check.
        if (selection != null && !fToolchainsViewer.getTable().isDisposed()) {
            fToolchainsViewer.setSelection(new StructuredSelection(selection));
        }
    }

    /**
     * The synchronous part runs on the UI thread: it rebuilds fModel from the registry, matches
     * installed units to infos, and shows the table. It then starts the job that adds available
     * units. createContents passes includeLocal as true.
     */
    private void loadUnits(boolean includeLocal) {
        updateProgressVisibility(true);
        Properties props = new Properties();
        props.setProperty("stm32cubeide_toolchain_v2", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // Installed p2 units marked with the toolchain property. Each one is matched to a registry
        // info below.
        Set<IInstallableUnit> localUnits = P2Utils.getInstalledIU(props, new NullProgressMonitor());
        Set<IToolChainInfo> tcInfos = ToolChainRegistry.getInstance().getToolChains();
        // Remembered before the model is rebuilt, so the same row can be selected again
        // afterwards.
        Object selectedItemInView = fToolchainsViewer.getStructuredSelection().getFirstElement();

        // Both collections are rebuilt from scratch from localUnits below, so stale matches from a
        // previous load do not survive.
        fRequiredInfos.clear();
        fInstalledInfos.clear();
        // Rebuilds the model on each load. Available units are always dropped so the background
        // job can add fresh ones, and so are toolchain infos the registry no longer lists, such as
        // an uninstalled toolchain. Toolchain infos still listed are kept, because fModel is a set.
        fModel.removeIf(o -> o instanceof IInstallableUnit || !tcInfos.contains(o));
        // On a reload the installed toolchains are added again from the registry, so that a newly
        // installed one shows; the local ones are already in the set.
        if (includeLocal) {
            fModel.addAll(tcInfos);
        } else {
            tcInfos.stream().filter(info -> !info.isLocal()).forEach(fModel::add);
        }
        // Registry entries of type WorkspaceConfiguredToolChainInfo are never listed as rows.
        fModel.removeIf(WorkspaceConfiguredToolChainInfo.class::isInstance);

        // Toolchains required by the product cannot be uninstalled
        Collection<IRequirement> requirements = P2Utils.getProductIU(new NullProgressMonitor()).stream()
                .map(IInstallableUnit::getRequirements).findFirst().orElse(Collections.emptyList());
        for (IInstallableUnit iu : localUnits) {
            // A unit counts as required when any product requirement matches it.
            boolean isProductDep = requirements.stream().anyMatch(req -> req.isMatch(iu));
            boolean isInstalled = P2Utils.isIUInstalled(iu.getId(), iu.getVersion(), new NullProgressMonitor());
            String id = iu.getProperty("stm32cubeide_toolchain_id_v2", null); //$NON-NLS-1$
            // Matches the unit to the registry info whose fully qualified id equals the unit's id
            // property. For example, a unit with id property "a.b" pairs with the info whose
            // getFullQualifiedId() is "a.b".
            IToolChainInfo tcInfo = tcInfos.stream().filter(i -> i.getFullQualifiedId().equals(id))
                    .findFirst().orElse(null);
            if (tcInfo != null) {
                if (isProductDep) {
                    fRequiredInfos.add(tcInfo);
                }
                if (isInstalled) {
                    fInstalledInfos.put(tcInfo, iu);
                }
                continue;
            }
            // Installed units with no matching registry info are logged and do not affect the
            // table.
            MCULoggerPlugin.logErrorMessage("com.st.stm32cube.ide.mcu.toolchain.ui", //$NON-NLS-1$
                    "Unable to find toolchain with id " + id); //$NON-NLS-1$
        }

        // Shows the registry infos at once; available units appear when the job finishes.
        fToolchainsViewer.setInput(fModel);
        updateTableSelection(selectedItemInView);

        // Cancels any earlier fetch, so that a second job does not keep adding units to the model
        // being rebuilt.
        if (fToolchainLoaderJob != null) {
            fToolchainLoaderJob.cancel();
        }
        fToolchainLoaderJob = new Job("Fetch Toolchain List...") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Forwards the fetch progress to the progress label and bar
                ProgressMonitorWrapper monitorWrapper = new ProgressMonitorWrapper(monitor) {
                    // Total from beginTask; it stays 0 when beginTask is never called, which turns
                    // off the percentage.
                    private int totalWork;
                    private int worked = 0;

                    @Override
                    public void subTask(String name) {
                        // asyncExec: label updates do not block the fetch.
                        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                            if (!fProgressLabel.isDisposed()) {
                                fProgressLabel.setText(name);
                            }
                        });
                    }

                    @Override
                    public void beginTask(String name, int totalWork) {
                        this.totalWork = totalWork;
                        super.beginTask(name, totalWork);
                        // Shows the progress row on the UI thread before any work is reported.
                        PlatformUI.getWorkbench().getDisplay().syncExec(() -> updateProgressVisibility(true));
                    }

                    @Override
                    public void worked(int work) {
                        // A total of 0 or IProgressMonitor.UNKNOWN (-1) gives no percentage.
                        // Otherwise the count adds up, so with a total of 200, reports of 30 and
                        // 20 give 50 and a bar at 25.
                        if (totalWork > 0) {
                            worked += work;
                            int percent = (int) ((double) worked / totalWork * 100.0);
                            super.worked(work);
                            PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                                if (!fProgressBar.isDisposed()) {
                                    fProgressBar.setSelection(percent);
                                }
                            });
                        }
                    }
                };
                try {
                    // Ids of toolchains already shown as infos. Units with those ids are skipped,
                    // so each toolchain appears once, either as an info or as its newest available
                    // unit.
                    Set<String> modelIds = fModel.stream()
                            .filter(IToolChainInfo.class::isInstance).map(IToolChainInfo.class::cast)
                            .map(IToolChainInfo::getFullQualifiedId).collect(Collectors.toSet());
                    // Groups the repository units by their toolchain id property, one list of
                    // versions per toolchain.
                    Map<String, List<IInstallableUnit>> idToIUsMap = P2Utils.getInstallableUnits(props, true,
                            monitorWrapper).stream()
                            .collect(Collectors.groupingBy(unit -> unit.getProperty("stm32cubeide_toolchain_id_v2"))); //$NON-NLS-1$
                    for (Map.Entry<String, List<IInstallableUnit>> entry : idToIUsMap.entrySet()) {
                        // Returns before any UI update once the job is cancelled, for example by a
                        // newer load or by dispose.
                        if (monitorWrapper.isCanceled()) {
                            return Status.OK_STATUS;
                        }
                        String id = entry.getKey();
                        if (!modelIds.contains(id)) {
                            // Only the newest available version is listed
                            entry.getValue().sort((first, second) -> second.getVersion().compareTo(first.getVersion()));
                            // After the descending sort, index 0 is the highest version, so
                            // versions 1.0, 1.2 and 1.1 yield 1.2.
                            IInstallableUnit iu = entry.getValue().get(0);
                            fModel.add(iu);
                            modelIds.add(id);
                        }
                    }
                    // syncExec runs the UI update on the UI thread, and the job waits until it is
                    // done.
                    PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                        if (!fToolchainsViewer.getTable().isDisposed()) {
                            updateProgressVisibility(false);
                            Object currentSelection = fToolchainsViewer.getStructuredSelection().getFirstElement();
                            // setInput is called again because the set changed off the UI thread,
                            // and the viewer must read the elements anew.
                            fToolchainsViewer.setInput(fModel);
                            updateTableSelection(currentSelection);
                        }
                    });
                } catch (ProvisionException e) {
                    MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                    PlatformUI.getWorkbench().getDisplay().syncExec(() -> updateProgressVisibility(false));
                } catch (IUsNotFoundException e) {
                    // The progress row goes and Reload is enabled again, so the user can retry.
                    PlatformUI.getWorkbench().getDisplay().syncExec(() -> updateProgressVisibility(false));
                    PlatformUI.getWorkbench().getDisplay()
                            .syncExec(() -> MessageDialog.openError(PlatformUI.getWorkbench().getDisplay()
                            .getActiveShell(), UiMessages.PreferencePage_Toolchain_Network_Error_Title,
                            UiMessages.PreferencePage_Toolchain_Network_Error));
                }
                // The job always reports OK, so errors reach the user only through the log or the
                // dialog above.
                return Status.OK_STATUS;
            }
        };
        // A system job, so the Job framework keeps it out of the user-facing progress views; the
        // page shows its own progress row.
        fToolchainLoaderJob.setSystem(true);
        fToolchainLoaderJob.schedule();
    }

    /**
     * Fetches LLVM units in the background and lists only one of them. fLlvmModel is never cleared
     * here, and unlike loadUnits this has no synchronous part.
     */
    private void loadLLVMUnits(boolean includeLocal) {
        Properties props = new Properties();
        props.setProperty("stm32cubeide_llvm", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        // Cancels any earlier fetch before a new one starts.
        if (fLLVMLoaderJob != null) {
            fLLVMLoaderJob.cancel();
        }
        fLLVMLoaderJob = new Job("Fetch ST-ARM-CLANG list...") { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                new ProgressMonitorWrapper(monitor) {
                    private int totalWork;
                    private int worked = 0;

                    @Override
                    public void subTask(String name) {
                        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {});
                    }

                    @Override
                    public void beginTask(String name, int totalWork) {
                        this.totalWork = totalWork;
                        super.beginTask(name, totalWork);
                        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {});
                    }

                    @Override
                    public void worked(int work) {
                        if (totalWork > 0) {
                            worked += work;
                            int percent = (int) ((double) worked / totalWork * 100.0);
                            super.worked(work);
                            PlatformUI.getWorkbench().getDisplay().syncExec(() -> {});
                        }
                    }
                };
                try {
                    // Queries with the job's own monitor.
                    Set<IInstallableUnit> sourceUnits = P2Utils.getInstallableUnits(props, monitor);
                    if (sourceUnits != null && !sourceUnits.isEmpty()) {
                        // Only the first unit in the returned set's iteration order is added; the
                        // others are not listed.
                        fLlvmModel.add(sourceUnits.iterator().next());
                        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                            if (!fLLvmViewer.getTable().isDisposed()) {
                                // Keeps the selection across setInput when the same unit is still
                                // in the model.
                                Object selectedItemInView = fLLvmViewer.getStructuredSelection().getFirstElement();
                                fLLvmViewer.setInput(fLlvmModel);
                                if (selectedItemInView != null && !fLLvmViewer.getTable().isDisposed()) {
                                    fLLvmViewer.setSelection(new StructuredSelection(selectedItemInView));
                                }
                            }
                        });
                    }
                } catch (ProvisionException e) {
                    // Errors are only logged; the LLVM table has no progress row or error dialog.
                    MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                } catch (IUsNotFoundException e) {
                    MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
                }
                return Status.OK_STATUS;
            }
        };
        fLLVMLoaderJob.setSystem(true);
        fLLVMLoaderJob.schedule();
    }

    /**
     * Draws an arrow in the default column for the default toolchain.
     */
    private class DefaultColumnLabelProvider extends StyledCellLabelProvider {
        /**
         * Green arrow for the user-chosen default. The provider creates both images itself and
         * disposes them in dispose.
         */
        private Image userFixedDefault;
        /**
         * Gray arrow for the bundled default, shown only while no user default is set.
         */
        private Image dynDefault;

        public DefaultColumnLabelProvider(ColumnViewer viewer) {
            // A load failure is logged and the field stays null, so paint draws nothing for that
            // case.
            try {
                userFixedDefault = ImageDescriptor.createFromURL(Activator.getDefault().getBundle()
                        .getResource("icons/green_arrow.gif")).createImage(); //$NON-NLS-1$
            } catch (Throwable e) {
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
            }
            try {
                dynDefault = ImageDescriptor.createFromURL(Activator.getDefault().getBundle()
                        .getResource("icons/gray_arrow.gif")).createImage(); //$NON-NLS-1$
            } catch (Throwable e) {
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mcu.toolchain.ui", e); //$NON-NLS-1$
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void paint(Event event, Object element) {
            // Centres the image in the cell. For a cell at x=0 that is 50 wide and a 16-pixel
            // image, the offset is 25-8=17, so the image goes at x=17. When the image is larger
            // than the cell, the offset is not positive and the image is drawn at the cell's left
            // or top edge.
            Image image = getImage(element);
            if (image != null) {
                Rectangle bounds = ((TableItem)event.item).getBounds(event.index);
                Rectangle imgBounds = image.getBounds();
                bounds.width /= 2;
                bounds.width -= imgBounds.width / 2;
                bounds.height /= 2;
                bounds.height -= imgBounds.height / 2;
                int x = (bounds.width > 0) ? bounds.x + bounds.width : bounds.x;
                int y = (bounds.height > 0) ? bounds.y + bounds.height : bounds.y;
                event.gc.drawImage(image, x, y);
            }
        }

        /**
         * With a user default set, only that exact object gets the green arrow. Without one, only
         * the bundled default object gets the gray arrow. Units never get an arrow.
         */
        private Image getImage(Object element) {
            if (element instanceof IToolChainInfo) {
                if (fSelectedDefaultToolchain != null) {
                    if (element == fSelectedDefaultToolchain) {
                        return userFixedDefault;
                    }
                } else {
                    if (element == fBundledDefaultToolchain) {
                        return dynDefault;
                    }
                }
            }
            return null;
        }

        /**
         * Releases the two images this provider created, before the base class disposal.
         */
        @Override
        public void dispose() {
            if (userFixedDefault != null) {
                userFixedDefault.dispose();
            }
            if (dynDefault != null) {
                dynDefault.dispose();
            }
            super.dispose();
        }

        /**
         * Left empty so the cell keeps the size given by the column width.
         */
        @Override
        protected void measure(Event event, Object element) {
            // Unused
        }

    }

    /**
     * Nothing to set up from the workbench; all state is created in the constructor and in
     * createContents.
     */
    @Override
    public void init(IWorkbench workbench) {
        // Unused Method
    }

    /**
     * No preference defaults are stored for this page; the default toolchain is kept by
     * ToolChainRegistry instead.
     */
    @Override
    public void initDefaults(IPreferenceStore store) {
        // Unused Method
    }

}

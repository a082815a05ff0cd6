/*
 * Project property tab for unmanaged builds with two option pages: "MCU Toolchain" and "MCU
 * Settings". A table lists the pages, and a StackLayout shows the composite of the selected one.
 * The page editors are FieldEditors bound to the shared ToolSettingsPrefStore. updateData points
 * that store at the current resource description and category, then loads the editors. When an
 * editor changes, propertyChange saves it straight into the resource configuration and reloads the
 * other editors on the same page. createControls must run before updateData, because updateUI
 * reads the viewer input that createControls sets.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui.unmanaged;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.ui.Activator;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.CpuCoreIdBuildOptionEditor;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.CpuIdBuildOptionEditor;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.McuBuildOptionEditor;
import com.st.stm32cube.ide.mcu.toolchain.ui.settings.ToolChainBuildOptionEditor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionCategory;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor2;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolListElement;
import org.eclipse.cdt.managedbuilder.ui.properties.ToolSettingsPrefStore;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("restriction")
public class ToolSettingsTab extends AbstractUnmanagedBuildSettings implements IPropertyChangeListener {

	/**
	 * Row of the category table: the id picks the icon and the stack page, the name is the row
	 * text, the option category is handed to the preference store, and the editors are loaded or
	 * saved as a group.
	 */
	public class ModelOptionCategory {

		private OptionCategoryId fCategoryId;
		private String fCategoryName;
		private IOptionCategory fOptionCategory;
		private FieldEditor[] fEditors;

		public ModelOptionCategory(OptionCategoryId id, String name, IOptionCategory category,
				FieldEditor[] editors) {
			super();
			this.fCategoryId = id;
			this.fCategoryName = name;
			this.fOptionCategory = category;
			this.fEditors = editors;
		}

		@Override
		public String toString() {
			return fCategoryName;
		}

		public OptionCategoryId getId() {
			return fCategoryId;
		}

		public IOptionCategory getCategory() {
			return fOptionCategory;
		}

		public FieldEditor[] getEditors() {
			return fEditors;
		}
	}

	enum OptionCategoryId {
		OPTION_CATEGORY_MCUTOOLCHAIN,
		OPTION_CATEGORY_MCUSETTINGS
	}

	/**
	 * Stays null until the first updateData. updateDataForCategory passes it as the selection key
	 * for the preference store.
	 */
	private ICResourceDescription fActiveResourceDescr;

	private Composite categoryStack;
	private Composite categoryMcuToolchain;
	private Composite categoryMcuSettings;
	private TableViewer fCategoryViewer;

	@Override
	public void dispose() {
		super.dispose();
		// Also releases images that SWTResourceManager caches for this bundle, including the icons
		// requested by the label provider.
		SWTResourceManager.dispose(Activator.getDefault().getBundle());
	}

	@Override
	public void createControls(Composite parent) {

		super.createControls(parent);

		// Uses three columns: the category table fills the first and the stack spans the other
		// two.
		GridLayoutFactory.swtDefaults().numColumns(3).applyTo(usercomp);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(usercomp);

		fCategoryViewer = new TableViewer(usercomp, SWT.NONE | SWT.BORDER);
		fCategoryViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fCategoryViewer.setLabelProvider(new LabelProvider() {

			@Override
			public Image getImage(Object element) {
				// The cast holds because the viewer input built in createControls contains only
				// ModelOptionCategory rows. Any other id gets no icon.
				switch (((ModelOptionCategory) element).getId()) {
				case OPTION_CATEGORY_MCUTOOLCHAIN:
					return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "chip.png");
				case OPTION_CATEGORY_MCUSETTINGS:
					return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "config-category.gif");
				default:
					return null;

				}
			}

			@Override
			public String getText(Object element) {
				return element.toString();
			}
		});
		fCategoryViewer.setContentProvider(ArrayContentProvider.getInstance());

		categoryStack = new Composite(usercomp, SWT.NONE);
		GridLayoutFactory.swtDefaults().applyTo(categoryStack);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).applyTo(categoryStack);
		// The StackLayout replaces the grid layout applied two lines above, so only the composite
		// set as topControl is visible.
		categoryStack.setLayout(new StackLayout());

		categoryMcuToolchain = new Composite(categoryStack, SWT.NONE);
		categoryMcuSettings = new Composite(categoryStack, SWT.NONE);

		// If a BuildException is thrown, the stack trace is printed and the category table gets no
		// input.
		try {
			// tcInfo supplies the option ids for the MCU, CPU and core options, which are then
			// looked up on the configuration's toolchain.
			IToolChainInfo tcInfo = ToolChainHelper.getToolChainInfo(getCfg());

			IToolChain tc = getCfg().getToolChain();
			IOption mcuOption = tc.getOptionBySuperClassId(tcInfo.getBuildOptionMcuId());

			McuBuildOptionEditor mcuBuildOptionEditor = new McuBuildOptionEditor();
			// All three MCU Settings editors are drawn on the same composite, with an empty label
			// text.
			mcuBuildOptionEditor.init(mcuOption, "", tcInfo.getBuildOptionMcuId(), categoryMcuSettings);

			IOption cpuIdOption = tc.getOptionBySuperClassId(tcInfo.getBuildOptionCpuId());

			CpuIdBuildOptionEditor cpuIdBuildOptionEditor = new CpuIdBuildOptionEditor();
			cpuIdBuildOptionEditor.init(cpuIdOption, "", tcInfo.getBuildOptionCpuId(), categoryMcuSettings);

			IOption cpuCoreIdOption = tc.getOptionBySuperClassId(tcInfo.getBuildOptionCoreId());

			CpuCoreIdBuildOptionEditor cpuCoreIdBuildOptionEditor = new CpuCoreIdBuildOptionEditor();
			cpuCoreIdBuildOptionEditor.init(cpuCoreIdOption, "", tcInfo.getBuildOptionCoreId(),
					categoryMcuSettings);

			// The MCU option's category stands for the whole MCU Settings page when the preference
			// store selection is set.
			IOptionCategory mcuSettingsCategory = mcuOption.getCategory();

			FieldEditor[] mcuSettingsEditors = { mcuBuildOptionEditor, cpuIdBuildOptionEditor,
					cpuCoreIdBuildOptionEditor };

			// Each editor reads from the shared store and reports changes to this tab's
			// propertyChange. The cast requires the hosting page to be a DialogPage.
			for (FieldEditor ed : mcuSettingsEditors) {
				ed.setPreferenceStore(ToolSettingsPrefStore.getDefault());
				ed.setPropertyChangeListener(this);
				ed.setPage((DialogPage) page);
			}

			IOption toolchainOpt = tc.getOptionBySuperClassId("com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain");

			ToolChainBuildOptionEditor tcEditor = new ToolChainBuildOptionEditor();
			tcEditor.init(toolchainOpt, "", "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.toolchain",
					categoryMcuToolchain);
			// The toolchain editor gets the store and listener but, unlike the MCU Settings
			// editors, no page.
			tcEditor.setPreferenceStore(ToolSettingsPrefStore.getDefault());
			tcEditor.setPropertyChangeListener(this);

			IOptionCategory mcuToolchainCategory = toolchainOpt.getCategory();

			FieldEditor[] mcuToolchainEditors = { tcEditor };

			// Order matters: index 0 (MCU Toolchain) is both the initial selection and the
			// fallback in updateUI.
			fCategoryViewer
					.setInput(Arrays.asList(new ModelOptionCategory[] {
							new ModelOptionCategory(OptionCategoryId.OPTION_CATEGORY_MCUTOOLCHAIN, "MCU Toolchain",
									mcuToolchainCategory, mcuToolchainEditors),
							new ModelOptionCategory(OptionCategoryId.OPTION_CATEGORY_MCUSETTINGS, "MCU Settings",
									mcuSettingsCategory, mcuSettingsEditors) }));

			ModelOptionCategory preSet = ((List<ModelOptionCategory>) fCategoryViewer.getInput()).get(0);

			// The selection is set before the listener is added, so it does not trigger updateUI;
			// the page is shown directly instead.
			fCategoryViewer.setSelection(new StructuredSelection(preSet));

			showCategory(preSet);

			fCategoryViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					// Switching rows shows the other page and reloads its editors from the store.
					updateUI();
				}
			});
		} catch (BuildException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left empty because values are written into the configuration as soon as an editor changes.
	 */
	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
	}

	@Override
	protected void performDefaults() {
	}

	@Override
	protected void updateData(ICResourceDescription cfg) {
		// Stored before updateUI, because updateDataForCategory passes it to the preference store.
		fActiveResourceDescr = cfg;
		updateUI();
	}

	private void updateUI() {
		ModelOptionCategory activeCategory = getSelectedCategory();

		// With nothing selected, the first category in the input is shown and loaded.
		if (activeCategory == null) {
			activeCategory = ((List<ModelOptionCategory>) fCategoryViewer.getInput()).get(0);
		}

		showCategory(activeCategory);

		updateDataForCategory(activeCategory);
	}

	private void showCategory(ModelOptionCategory modelOptionCategory) {
		// An unknown id leaves the current top control unchanged. requestLayout is still called so
		// the chosen composite gets laid out.
		if (modelOptionCategory.getId() == OptionCategoryId.OPTION_CATEGORY_MCUTOOLCHAIN) {
			((StackLayout) categoryStack.getLayout()).topControl = categoryMcuToolchain;
		} else if (modelOptionCategory.getId() == OptionCategoryId.OPTION_CATEGORY_MCUSETTINGS) {
			((StackLayout) categoryStack.getLayout()).topControl = categoryMcuSettings;
		}
		categoryStack.requestLayout();
	}

	private void updateDataForCategory(ModelOptionCategory modelOptionCategory) {
		if (modelOptionCategory != null) {

			IToolChain toolchain = getCfg().getToolChain();

			// The element wraps the configuration's toolchain and the page's category with no
			// parent. setSelection then makes the shared store answer for this resource
			// description, so load() reads its values.
			final ToolListElement el = new ToolListElement(null, toolchain, modelOptionCategory.getCategory());

			ToolSettingsPrefStore.getDefault().setSelection(fActiveResourceDescr, el, modelOptionCategory.getCategory());

			// Only this page's editors are reloaded; the other page refreshes when it is next
			// shown.
			for (FieldEditor ed : modelOptionCategory.getEditors()) {
				ed.load();
			}
		}
	}

	/**
	 * Returns null when nothing is selected, when the first element is not a category row, or when
	 * the viewer throws.
	 */
	private ModelOptionCategory getSelectedCategory() {
		try {
			IStructuredSelection selection = fCategoryViewer.getStructuredSelection();
			if (!(selection.getFirstElement() instanceof ModelOptionCategory)) {
				return null;
			}
			return (ModelOptionCategory) selection.getFirstElement();
		} catch (Exception ignored) {
			return null;
		}
	}

	@Override
	protected void updateButtons() {
		// Overridden to do nothing.
		return;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The resource info is resolved before checking the event, so it is computed on every
		// property change.
		IResourceInfo resInfo = getResCfg(getResDesc());

		if (event.getSource() instanceof FieldEditor) {
			FieldEditor feChanged = (FieldEditor) event.getSource();
			// The store maps the editor's preference name to a pair: the option holder at index 0
			// and the option at index 1. A null result means the name is unknown, and nothing is
			// saved.
			Object[] option = ToolSettingsPrefStore.getDefault().getOption(feChanged.getPreferenceName());

			if (option != null && feChanged instanceof ICustomBuildOptionEditor2) {
				((ICustomBuildOptionEditor2) feChanged).save(resInfo, (IHoldsOptions) option[0], (IOption) option[1]);

				// After the save, the other editors on the selected page reread the store. The
				// changed editor is skipped, so its freshly entered value is not reloaded over.
				ModelOptionCategory optionCategory = getSelectedCategory();
				if (optionCategory != null) {
					for (FieldEditor feIt : optionCategory.getEditors()) {
						if (feIt != feChanged) {
							feIt.load();
						}
					}
				}
			}
		}
	}
}

package com.st.stm32cube.ide.mcu.toolchain.ui.preferences;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.registry.ToolChainRegistry;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page to input name, prefix and location of local custom tool chain
 */
public class LocalToolChainWizardPage extends WizardPage {

  /** Executable file extension, "" for unix, ".exe" for win32 */
  private static final String EXECUTABLE_EXTENSION = "win32".equals(Platform.getOS()) ? ".exe" : ""; //$NON-NLS-1$ //$NON-NLS-2$

  /** List of apps (without prefix and extension) to check in toolchain */
  private static final String[] APPS_TO_CHECK = {"gcc", "objcopy", "objdump", "addr2line", "nm", "gdb"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

  /** Tool chain to edit (may be null if new tool chain is created) */
  private IToolChainInfo fInfoToEdit;

  /** Name input text widget */
  private Text fNameText;
  /** Prefix input text widget */
  private Text fPrefixText;
  /** Location input text widget */
  private Text fLocationText;

  /** Name entered by user */
  private String fName;
  /** Prefix entered by user */
  private String fPrefix;
  /** Location entered by user */
  private String fLocation;

  /** Browse location button */
  private Button fLocationButton;

  /**
   * Create a page to add a new local toolchain
   */
  public LocalToolChainWizardPage() {
    // The class name serves as the page name, so each instance of this page gets the same name.
    super(LocalToolChainWizardPage.class.getName());
    setTitle("Add local toolchain");
    fName = ""; //$NON-NLS-1$
    // A new tool chain defaults to this prefix; the prefix is joined to each tool name, as in
    // arm-none-eabi-gcc.
    fPrefix = "arm-none-eabi-"; //$NON-NLS-1$
    fLocation = ""; //$NON-NLS-1$
  }

  /**
   * Create a page to edit an existing local tool chain
   */
  public LocalToolChainWizardPage(IToolChainInfo infoToEdit) {
    // Run the add-mode constructor first so the page name is set, then replace the title and field
    // values with those of the tool chain being edited.
    this();
    setTitle("Edit local toolchain");
    fInfoToEdit = infoToEdit;
    fName = fInfoToEdit.getName();
    fPrefix = fInfoToEdit.getPrefix();
    fLocation = fInfoToEdit.getLocation();
  }

  @Override
  public void createControl(Composite parent) {
    final Composite composite = new Composite(parent, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
    GridLayoutFactory.swtDefaults().numColumns(3).applyTo(composite);

    Label label = new Label(composite, SWT.NONE);
    label.setText("Name:");
    GridDataFactory.swtDefaults().applyTo(label);
    fNameText = new Text(composite, SWT.BORDER);
    // Fill the widget before adding the listener, so the initial setText does not trigger
    // validation before all fields exist.
    fNameText.setText(fName);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
        .applyTo(fNameText);
    // Each field copies its text into its own field and revalidates, so the getters always match
    // what is shown.
    fNameText.addModifyListener(event -> {
      fName = fNameText.getText();
      updatePageComplete();
    });

    label = new Label(composite, SWT.NONE);
    label.setText("Prefix:");
    GridDataFactory.swtDefaults().applyTo(label);
    fPrefixText = new Text(composite, SWT.BORDER);
    fPrefixText.setText(fPrefix);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
        .applyTo(fPrefixText);
    fPrefixText.addModifyListener(event -> {
      fPrefix = fPrefixText.getText();
      updatePageComplete();
    });

    label = new Label(composite, SWT.NONE);
    label.setText("Location:");
    GridDataFactory.swtDefaults().applyTo(label);
    fLocationText = new Text(composite, SWT.BORDER);
    fLocationText.setText(fLocation);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
        .applyTo(fLocationText);
    fLocationText.addModifyListener(event -> {
      fLocation = fLocationText.getText();
      updatePageComplete();
    });

    fLocationButton = new Button(composite, SWT.PUSH);
    fLocationButton.setText("Browse...");
    GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(fLocationButton);
    fLocationButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        final DirectoryDialog directoryDialog = new DirectoryDialog(getShell());
        // Open the dialog at the location already typed, if any.
        directoryDialog.setFilterPath(fLocationText.getText());
        final String result = directoryDialog.open();
        // A null result means the dialog was cancelled, and the location stays as it was.
        if (result != null) {
          // Setting the text fires the modify listener, which updates fLocation and revalidates.
          fLocationText.setText(result);
        }
      }
    });

    // The name identifies the tool chain in the registry, so it can only be chosen when adding
    // one.
    fNameText.setEnabled(fInfoToEdit == null);

    // Validate once with the initial values, so a wizard with an empty name cannot finish at once.
    updatePageComplete();

    setControl(composite);
  }

  /**
   * Check whether the given application is missing from the toolchain i.e. the toolchain
   * path/folder does not contain the application path/file
   * 
   * @param app The application name including prefix and executable extension
   * @return True if the file does not exist or its path is not valid or not absolute
   */
  private boolean isAppMissing(String app) {
    // A relative location gives a relative file, and that file counts as missing even if it exists
    // under the working directory.
    final File file;
    try {
      file = Paths.get(fLocation, app).toFile();
    } catch (InvalidPathException e) {
      // A location or prefix that is not a valid path holds no application.
      return true;
    }
    return !file.isFile() || !file.isAbsolute();
  }

  /**
   * Verify that all input fields are ok
   */
  private void updatePageComplete() {
    // Checks run in order and stop at the first failure, so only one error message shows at a
    // time.
    if (fName.trim().isEmpty()) {
      setErrorMessage("Give the toolchain a name");
      setPageComplete(false);
      return;
    }
    // Names starting with this prefix are reserved; leading and trailing blanks are ignored.
    if (fName.trim().startsWith("com.st.stm32cube.ide.")) { //$NON-NLS-1$
      setErrorMessage("Name is reserved");
      setPageComplete(false);
      return;
    }
    // Uniqueness is only checked when adding; in edit mode the name cannot change, and it matches
    // the tool chain being edited.
    if (fInfoToEdit == null && ToolChainRegistry.getInstance().getToolChainInfo(fName).isPresent()) {
      setErrorMessage("Name must be unique");
      setPageComplete(false);
      return;
    }
    // An empty prefix is allowed and means plain tool names such as gcc.
    if (!fPrefix.isEmpty() && !fPrefix.endsWith("-")) { //$NON-NLS-1$
      setErrorMessage("Prefix must end with a dash (-)");
      setPageComplete(false);
      return;
    }
    if (fLocation.isEmpty()) {
      setErrorMessage("Location cannot be empty");
      setPageComplete(false);
      return;
    }
    // Build each expected file name, e.g. prefix "arm-none-eabi-" gives "arm-none-eabi-gdb.exe" on
    // Windows and "arm-none-eabi-gdb" elsewhere, then list the missing ones sorted.
    final List<String> missingApps = Arrays.stream(APPS_TO_CHECK)
        .map(app -> String.join("", fPrefix, app, EXECUTABLE_EXTENSION)) //$NON-NLS-1$
        .filter(this::isAppMissing).sorted().collect(Collectors.toList());
    if (!missingApps.isEmpty()) {
      setErrorMessage(NLS.bind("The following toolchain applications are missing: {0}",
          String.join(", ", missingApps))); //$NON-NLS-1$
      setPageComplete(false);
      return;
    }

    // Clear any earlier error once all checks pass.
    setErrorMessage(null);
    setPageComplete(true);
  }

  public String getName() {
    return fName;
  }

  public String getPrefix() {
    return fPrefix;
  }

  public String getLocation() {
    return fLocation;
  }


}

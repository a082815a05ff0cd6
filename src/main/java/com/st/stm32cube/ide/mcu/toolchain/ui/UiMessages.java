/*
 * Holds localized text for the toolchain preference page, the settings resolution dialog and
 * headless build errors as public static fields. NLS fills the fields when the class is loaded,
 * matching each field to a key of the same name.
 */
package com.st.stm32cube.ide.mcu.toolchain.ui;

import org.eclipse.osgi.util.NLS;

/**
 * This token is not a javac warning name, so the compiler ignores it; it is meant for code
 * analysis tools.
 */
@SuppressWarnings("common-java:DuplicatedBlocks")
public class UiMessages extends NLS {

	static {
		// Loads the message bundle named after this class's fully qualified name and assigns each
		// public static String field the value of the key with the same name. Renaming a field
		// therefore needs the matching key renamed as well.
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}

	public static String PreferencePage_Toolchain_PageDescription_Title;
	public static String PreferencePage_Toolchain_PageHyperLink_Label;
	public static String PreferencePage_Toolchain_WorkspaceCfg;
	public static String PreferencePage_Toolchain_Desc_Text;
	public static String PreferencePage_Toolchain_Short_Desc_Text;
	public static String PreferencePage_Toolchain_Default_Column;
	public static String PreferencePage_Toolchain_GCC;
	public static String PreferencePage_Toolchain_LLVM;
	public static String PreferencePage_Toolchain_Name_Column;
	public static String PreferencePage_Toolchain_State_Column;
	public static String PreferencePage_Toolchain_State_Available;
	public static String PreferencePage_Toolchain_State_Installed;
	public static String PreferencePage_Toolchain_SetDefault_Button;
	public static String PreferencePage_Toolchain_Install_Button;
	public static String PreferencePage_Toolchain_Reload_Button;
	public static String PreferencePage_Toolchain_Reload_Tooltip;
	public static String PreferencePage_Toolchain_Install_Tooltip;
	public static String PreferencePage_Toolchain_Uninstall_Button;
	public static String PreferencePage_Toolchain_Note_Label;
	public static String PreferencePage_Toolchain_Note_Default;
	public static String PreferencePage_Toolchain_LLVM_Note;
	public static String PreferencePage_Toolchain_Fetching_Repo;
	public static String PreferencePage_Open_Toolchain_Manager;

	/**
	 * Text shown when fetching toolchain data over the network fails.
	 */
	public static String PreferencePage_Toolchain_Network_Error;
	public static String PreferencePage_Toolchain_Network_Error_Title;

	/**
	 * Title, column headers and messages of the dialog that lists build configurations with
	 * toolchain problems.
	 */
	public static String SettingsResolutionDialog_Title;
	public static String SettingsResolutionDialog_Col_Name;
	public static String SettingsResolutionDialog_Col_Toolchain;
	public static String SettingsResolutionDialog_Col_Reason;
	public static String SettingsResolutionDialog_Error_Msg;
	public static String SettingsResolutionDialog_Warning_Msg;

	public static String HeadlessBuild_Toolchain_Error_Desc;
	public static String HeadlessBuild_Toolchain_Error_Details;

	/**
	 * The private constructor stops instances from being made; the messages are only read through
	 * the static fields.
	 */
	private UiMessages() {
		// do nothing
	}

}

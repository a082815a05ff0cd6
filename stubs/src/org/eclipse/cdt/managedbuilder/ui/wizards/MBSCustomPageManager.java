/*
 * Stand-in for CDT's custom wizard page manager: the properties custom pages share with their
 * operations.
 */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.HashMap;
import java.util.Map;

public final class MBSCustomPageManager {

	private static final Map<String, Map<String, Object>> PROPERTIES = new HashMap<>();

	private MBSCustomPageManager() {
	}

	public static synchronized void addPageProperty(String pageId, String key, Object value) {
		PROPERTIES.computeIfAbsent(pageId, id -> new HashMap<>()).put(key, value);
	}

	public static synchronized Object getPageProperty(String pageId, String key) {
		return PROPERTIES.getOrDefault(pageId, Map.of()).get(key);
	}
}

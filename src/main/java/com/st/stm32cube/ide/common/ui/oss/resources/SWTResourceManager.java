package com.st.stm32cube.ide.common.ui.oss.resources;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Creates each image of a bundle's icons folder once, and disposes them together.
 */
public final class SWTResourceManager {

	/**
	 * Only the synchronized methods touch this map, under the class lock.
	 */
	private static final Map<Bundle, Map<String, Image>> IMAGES = new HashMap<>();

	private SWTResourceManager() {
		// static methods only
	}

	/**
	 * @return the image icons/{@code name} of the bundle, or null when the bundle has none
	 */
	public static synchronized Image getImage(Bundle bundle, String name) {
		// HashMap.computeIfAbsent stores nothing when the function returns null, so a missing icon
		// is looked up again on each call.
		return IMAGES.computeIfAbsent(bundle, b -> new HashMap<>()).computeIfAbsent(name, n -> {
			URL url = bundle.getEntry("icons/" + n); //$NON-NLS-1$
			return url != null ? ImageDescriptor.createFromURL(url).createImage() : null;
		});
	}

	/**
	 * Disposes the images of the bundle made so far.
	 */
	public static synchronized void dispose(Bundle bundle) {
		Map<String, Image> images = IMAGES.remove(bundle);
		if (images != null) {
			// Images handed out before become unusable, and a later getImage for the bundle
			// creates new ones.
			images.values().forEach(Image::dispose);
		}
	}
}

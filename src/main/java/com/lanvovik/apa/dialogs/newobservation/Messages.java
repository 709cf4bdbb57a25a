/*
 * Looks up localized strings in this package's messages bundle, which is loaded once when the
 * class initializes. A missing key comes back wrapped in exclamation marks, so "title" gives
 * "!title!".
 */
package com.lanvovik.apa.dialogs.newobservation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "com.lanvovik.apa.dialogs.newobservation.messages"; //$NON-NLS-1$

	/**
	 * If the bundle cannot be found, class initialization fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
		}
	}
}

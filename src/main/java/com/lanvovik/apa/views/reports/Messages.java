/*
 * Looks up report view strings from one resource bundle loaded when the class initializes, and
 * returns the key wrapped in exclamation marks when the bundle has no entry for it.
 */
package com.lanvovik.apa.views.reports;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized strings for the report views.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.lanvovik.apa.views.reports.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// For example, a missing key "Foo" yields "!Foo!", so untranslated labels stay visible
			// instead of throwing.
			return '!' + key + '!';
		}
	}
}

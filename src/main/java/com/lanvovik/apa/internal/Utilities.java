package com.lanvovik.apa.internal;

/**
 * Small helpers shared by the views.
 */
public class Utilities {

	/**
	 * The text for a reason code, read from the messages under prefix + code.
	 */
	public String getErrorMessage(int rsn, String prefix) {
		return Messages.getString(prefix + rsn);
	}
}

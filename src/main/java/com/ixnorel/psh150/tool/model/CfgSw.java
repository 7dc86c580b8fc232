/*
 * Holds the tool's settings: per-user preferences for this package, an update check that is on by
 * default, and developer mode from a system property.
 */
package com.ixnorel.psh150.tool.model;

import java.util.prefs.Preferences;

/**
 * Software configuration of the tool, kept in the user's preferences.
 */
public class CfgSw {

	private static final String KEY_CHECK_FOR_UPDATE = "checkForUpdate";

	public static Preferences getPreferences() {
		return Preferences.userNodeForPackage(CfgSw.class);
	}

	public static boolean isDevelopperMode() {
		// True only when the property is "true", ignoring case, as with -Dpsh150.developper=true.
		return Boolean.getBoolean("psh150.developper");
	}

	public static boolean isCheckForUpdate() {
		return getPreferences().getBoolean(KEY_CHECK_FOR_UPDATE, true);
	}

	public static void setIsCheckForUpdate(boolean state) {
		getPreferences().putBoolean(KEY_CHECK_FOR_UPDATE, state);
	}
}

// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.lang;

/**
 * Facts about the machine the executive runs on, read from os.name and boolean system properties.
 */
public final class NativeInfo {

	private NativeInfo() {
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}

	public static boolean isDevelopmentSystem() {
		return Boolean.getBoolean("com.briberia.executive.development");
	}

	public static boolean isOffline() {
		return Boolean.getBoolean("com.briberia.executive.nomaster");
	}

	public static boolean isSingleNode() {
		return Boolean.getBoolean("com.briberia.executive.singlenode");
	}
}

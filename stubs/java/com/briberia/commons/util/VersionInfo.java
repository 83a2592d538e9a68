// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.util;

public final class VersionInfo {

	private VersionInfo() {
	}

	/**
	 * @return the Implementation-Version of the jar these classes are loaded from, or null
	 */
	public static String getSoftwareVersion() {
		return VersionInfo.class.getPackage().getImplementationVersion();
	}
}

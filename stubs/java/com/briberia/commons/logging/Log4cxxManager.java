// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
// The native log4cxx logging of the card is not on this machine: this only says so in the log.
package com.briberia.commons.logging;

import org.apache.log4j.Logger;

public final class Log4cxxManager {
	private static Log4cxxManager instance;

	private Log4cxxManager() {
		Logger.getLogger(Log4cxxManager.class).warn("native log4cxx logging is not available here; native code is not logged");
	}

	public static synchronized Log4cxxManager getInstance() {
		if (instance == null) {
			instance = new Log4cxxManager();
		}
		return instance;
	}
}

// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Initialises log4j once: from log4j.properties when log4j finds one, else with a console appender.
 */
public final class Log4jManager {
	private static Log4jManager instance;

	private Log4jManager() {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}

	public static synchronized Log4jManager getInstance() {
		if (instance == null) {
			instance = new Log4jManager();
		}
		return instance;
	}
}

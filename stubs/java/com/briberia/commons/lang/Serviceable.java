// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.lang;

/**
 * A service that the executive starts, stops and reloads.
 */
public interface Serviceable {
	void start(String[] args) throws ServiceException;

	void stop();

	void reload(String[] args) throws ServiceException;
}

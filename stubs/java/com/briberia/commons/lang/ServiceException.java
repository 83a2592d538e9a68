// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.lang;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException() {
	}

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}

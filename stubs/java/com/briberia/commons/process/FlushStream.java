// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drains an output stream of a child process into the log, line by line, until it ends.
 */
public class FlushStream implements Runnable {
	private static final Log log = LogFactory.getLog(FlushStream.class);

	private final InputStream stream;
	private final boolean isError;
	private final String name;

	public FlushStream(InputStream stream, boolean isError, String name) {
		this.stream = stream;
		this.isError = isError;
		this.name = name;
	}

	public void run() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (isError) {
					log.warn("[" + name + "] " + line);
				} else {
					log.info("[" + name + "] " + line);
				}
			}
		} catch (IOException e) {
			log.debug("[" + name + "] stream closed: " + e.getMessage());
		}
	}
}

/*
 * Test service that appends one line to the record file for each lifecycle call, so tests in
 * another JVM can see what the launcher invoked and in what order.
 */
package com.briberia.executive;

import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.lang.Serviceable;
import com.briberia.executive.service.PostRestartExecutor;

import java.io.FileWriter;
import java.io.IOException;

/**
 * A service, and a post-restart executor, that appends each call it gets to the file named by the
 * system property test.record: "start NAME ARGS...", "reload NAME ARGS...", "stop NAME", "executed".
 */
public class RecordingService implements Serviceable, PostRestartExecutor {
	private String name;

	public static RecordingService getInstance() {
		return new RecordingService();
	}

	public void start(String[] args) throws ServiceException {
		// The first start argument becomes the name used by the later stop line; start with no
		// arguments throws ArrayIndexOutOfBoundsException.
		name = args[0];
		record("start " + String.join(" ", args));
	}

	public void stop() {
		record("stop " + name);
	}

	public void reload(String[] args) throws ServiceException {
		record("reload " + String.join(" ", args));
	}

	public void execute() {
		record("executed");
	}

	/**
	 * Static and synchronized, so calls from different instances in one JVM write whole lines;
	 * each call opens the file in append mode and closes it again.
	 */
	private static synchronized void record(String line) {
		try (FileWriter out = new FileWriter(System.getProperty("test.record"), true)) {
			out.write(line + "\n");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}

// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs commands, split on white space, and waits for them to end.
 */
public final class ProcessUtil {
	private static final Log log = LogFactory.getLog(ProcessUtil.class);

	private ProcessUtil() {
	}

	/**
	 * Runs command and logs its output under description.
	 *
	 * @return the command's exit code, or -1 when it can't run
	 */
	public static int loadProcess(String command, String description) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			Thread err = new Thread(new FlushStream(process.getErrorStream(), true, description));
			err.start();
			new FlushStream(process.getInputStream(), false, description).run();
			err.join();
			return process.waitFor();
		} catch (IOException e) {
			log.warn(description + ": cannot run [" + command + "]: " + e.getMessage());
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/**
	 * Runs command and writes its output to out and its error output to err.
	 *
	 * @throws IOException when the command can't run
	 */
	public static void loadProcess(String command, Writer out, Writer err) throws IOException {
		Process process = Runtime.getRuntime().exec(command);
		Thread errorCopy = new Thread(() -> copy(process.getErrorStream(), err));
		errorCopy.start();
		copy(process.getInputStream(), out);
		try {
			errorCopy.join();
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void copy(InputStream in, Writer out) {
		try (Reader reader = new InputStreamReader(in)) {
			reader.transferTo(out);
		} catch (IOException e) {
			log.debug("output stream closed: " + e.getMessage());
		}
	}
}

/*
 * Runs NativeSupport in separate JVMs, so each JVM loads its native library and reads its own
 * environment; main prints the two ids and ids captures that output. The test checks which of
 * three sources wins: the library's answers, the framenumber property or the hard slot property.
 */
package com.briberia.executive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The ids of NativeSupport in JVMs of their own, with the control library's stand-in built by
 * bin/test in target/native: it answers K3_SLOT_ID and K3_FRAME_ID of the environment.
 */
public class NativeSupportTest {

	public static void main(String[] args) {
		System.out.print(NativeSupport.getOurSlotId() + " " + NativeSupport.getOurFrameId());
	}

	/** @return "SLOT FRAME" with hard slot 3, native frame id 9, native slot id slot and the options given */
	private static String ids(String slot, String... options) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp", ExecutiveProcess.classPath() + File.pathSeparator + "target/test-classes",
				"-Djava.library.path=target/native", "-Dcom.briberia.executive.hardslotnumber=3"));
		command.addAll(Arrays.asList(options));
		command.add(NativeSupportTest.class.getName());
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("K3_FRAME_ID", "9");
		if (slot != null) {
			builder.environment().put("K3_SLOT_ID", slot);
		}
		return new String(builder.start().getInputStream().readAllBytes());
	}

	@Test
	public void slotIdIsTheLibrarysFirstAndFrameIdThePropertysFirst() throws Exception {
		String library = "-Dcom.briberia.executive.controlLibraryName=k3control";
		// With the library named, K3_SLOT_ID 7 wins over hard slot 3, and framenumber 4 wins over
		// K3_FRAME_ID 9.
		assertEquals("7 4", ids("7", library, "-Dcom.briberia.executive.framenumber=4"));
		// With no K3_SLOT_ID and no framenumber, the slot falls back to hard slot 3 and the frame
		// comes from K3_FRAME_ID 9.
		assertEquals("3 9", ids(null, library));
		// Without the library name, the environment's slot 7 is ignored and hard slot 3 is
		// reported.
		assertEquals("3 4", ids("7", "-Dcom.briberia.executive.framenumber=4"));
	}
}

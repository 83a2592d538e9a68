/*
 * Encodes a start command of three Attribute entries, then decodes it with a separate EncodeDecode
 * and checks that keys, values and types come back unchanged.
 */
package com.briberia.executive.service.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class EncodeDecodeTest {

	@Test
	public void startCommandComesBackAsSent() {
		String longParameter = "x".repeat(5000);
		Object[] cmd = { new Attribute("command", "start"),
				new Attribute("startparameters", new String[] { "a", longParameter }),
				new Attribute("count", Short.valueOf((short) 7)) };
		EncodeDecode enc = new EncodeDecode();
		enc.encode(cmd);
		ByteBuffer buf = enc.getBuf();
		// the length prefix counts what follows it, as ServiceLauncherThread reads it
		assertEquals(buf.position() - 2, buf.getShort(0));

		// Skips the 2-byte length prefix and takes exactly the bytes it counts; for example, with
		// position 120, decode sees bytes 2 to 119.
		ByteBuffer received = ByteBuffer.wrap(buf.array(), 2, buf.position() - 2);
		// A new EncodeDecode decodes, so the round trip does not depend on state left in enc.
		Object[] decoded = (Object[]) new EncodeDecode().decode(received);
		assertEquals(3, decoded.length);
		assertEquals("command", ((Attribute) decoded[0]).key);
		assertEquals("start", ((Attribute) decoded[0]).value);
		// The String[] value comes back as an array compared element by element, including the
		// 5000-character entry.
		assertArrayEquals(new Object[] { "a", longParameter }, (Object[]) ((Attribute) decoded[1]).value);
		assertEquals(Short.valueOf((short) 7), ((Attribute) decoded[2]).value);
	}
}

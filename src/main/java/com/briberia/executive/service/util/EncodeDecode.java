/*
 * Builds and parses a tagged binary record. It starts with a 16-bit length field, followed by
 * values that each carry a 16-bit type tag: short, length-prefixed string, key/value attribute, or
 * counted composite array. The encode methods append big-endian data to a buffer that grows as
 * needed. getBuf writes the final length into the first two bytes, and ResetPosition rewinds past
 * them so the same object can be reused. decode reads one tagged value, recursing into nested
 * values, from whatever buffer it is given.
 */
package com.briberia.executive.service.util;

import java.nio.ByteBuffer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncodeDecode
{
	private static final Log log = LogFactory.getLog(EncodeDecode.class);

	public static final short SHORT = 1;
	public static final short STRING = 2;
	public static final short ATTRIBUTE = 3;
	public static final short COMPOSITE = 4;

	private static final int MAX_PDU_LENGTH = 4096;
	private ByteBuffer buf = ByteBuffer.allocate(MAX_PDU_LENGTH);

	public EncodeDecode()
	{
		buf.position(0);
		buf.putShort((short) 0); // total size 16 bit
	}

	public short getLength()
	{
		// The length excludes the two-byte size field. After one encode(short), the position is 6
		// and the length is 4.
		return (short) (buf.position() - 2);
	}

	public void setLength(short length)
	{
		buf.putShort(0, length);
	}

	public ByteBuffer getBuf()
	{
		// The absolute put leaves the position at the end of the data.
		setLength(getLength());

		return buf;
	}

	public void encode(short sh)
	{
		growBufferIfNeeded(4);

		buf.putShort(SHORT);
		buf.putShort(sh);
	}

	public void encode(Short sh)
	{
		growBufferIfNeeded(4);

		buf.putShort(SHORT);
		buf.putShort(sh.shortValue());
	}

	public void encode(String str)
	{
		// the length prefix counts encoded bytes, as read back by decode
		byte[] bytes = str.getBytes();
		growBufferIfNeeded(4 + bytes.length);

		// Rejected because the length prefix is a signed short. The check uses the byte count, not
		// the character count.
		if (bytes.length > Short.MAX_VALUE)
		{
			String msg = "Cannot encode string '" + str + "'. String len=" + str.length() +
	" max len value " + Short.MAX_VALUE;
			log.fatal(msg);
			throw new RuntimeException(msg);
		}
		buf.putShort(STRING);
		buf.putShort( (short) bytes.length);
		buf.put(bytes);
	}

	public void encode(Attribute attr)
	{
		// Only the tag is reserved here; the nested key and value encodes grow the buffer
		// themselves.
		growBufferIfNeeded(2);

		buf.putShort(ATTRIBUTE);
		encode(attr.key);
		encode(attr.value);
	}

	public void encode(Object[] composite)
	{
		growBufferIfNeeded(4);

		buf.putShort(COMPOSITE);

		// A composite of {"a", (short) 5} encodes as 4, 2, then 2, 1, 'a', then 1, 5.
		buf.putShort( (short) composite.length);
		for (int i = 0; i < composite.length; i++)
		{
			encode(composite[i]);
		}
	}

	public void growBufferIfNeeded(int increment)
	{
		if (buf.capacity() < buf.position() + increment)
		{
			// Reserves 512 spare bytes beyond the need. At position 4094 with increment 4, the new
			// capacity is 4610.
			ByteBuffer buf2 = ByteBuffer.allocate(buf.position() + increment + 512);
			buf2.put(buf.array(), 0, buf.position());
			buf2.position(buf.position());

			buf = buf2;
		}
	}

	public void ResetPosition()
	{
		buf.position(2); /* skip size 16 bit */
	}

	/**
	 * Dispatches on the runtime type. A value of any other non-array type writes nothing, and a
	 * null element throws at getClass.
	 */
	private void encode(Object object)
	{

		if (String.class.isInstance(object))
		{
			encode( (String) object);
			return;

		}
		if (Short.class.isInstance(object))
		{
			encode( (Short) object);
			return;

		}

		if (Attribute.class.isInstance(object))
		{
			encode( (Attribute) object);
			return;

		}

		if (object.getClass().isArray())
		{
			encode( (Object[]) object);
			return;
		}
	}

	public byte[] encode(String[] strings)
	{

		return null;
	}

	/**
	 * Reads from the buffer's current position and advances it. Strings use the platform default
	 * charset, as encode does.
	 */
	public Object decode(ByteBuffer buf)
	{
		// TODO : check buffer underflow

		short type = buf.getShort();
		int len;

		switch (type)
		{
			case SHORT:
				return new Short(buf.getShort());

			case STRING:
			{
				len = buf.getShort();
				byte dst[] = new byte[len];
				buf.get(dst, 0, len);

				return new String(dst);
			}
			case ATTRIBUTE:
			{
				Attribute attr = new Attribute();
				// The key is assumed to decode as a String; any other tag causes a
				// ClassCastException.
				attr.key = (String) decode(buf);
				attr.value = decode(buf);
				return attr;
			}
			case COMPOSITE:
			{
				len = buf.getShort();
				Object[] arr = new Object[len];
				for (int i = 0; i < len; i++)
				{
					arr[i] = decode(buf);
				}
				return arr;
			}
			default:
			{
				// An unknown tag yields null, so a nested unknown value becomes a null key, value
				// or array element.
				log.fatal("Cannot decode data '" + ArrayUtils.toString(buf.array(), ", "));
				return null;
			}
		}
	}

}

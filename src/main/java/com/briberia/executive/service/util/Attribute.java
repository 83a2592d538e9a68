/*
 * Mutable key-value pair with public fields; the no-argument constructor leaves both null until
 * they are assigned.
 */
package com.briberia.executive.service.util;

/**
 * A key and its value, as EncodeDecode encodes them in the commands sent to a service JVM.
 */
public class Attribute
{
	public String key;
	public Object value;

	public Attribute()
	{
	}

	public Attribute(String key, Object value)
	{
		this.key = key;
		this.value = value;
	}
}

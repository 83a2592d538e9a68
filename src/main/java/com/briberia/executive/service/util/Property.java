/*
 * Immutable, serializable pair of strings, which lets it pass over a JMX connection as an
 * argument; both fields are fixed by the constructor.
 */
package com.briberia.executive.service.util;

import java.io.Serializable;

/**
 * A key and its value, as updateMachineConfiguration receives them over JMX.
 */
public class Property implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String value;

	public Property(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	public String getKey()
	{
		return key;
	}

	public String getValue()
	{
		return value;
	}
}

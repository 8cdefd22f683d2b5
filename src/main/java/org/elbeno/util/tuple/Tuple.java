/*
 * Stores values by exact name in insertion order and converts them on read. Entity set methods
 * read it through getInt and getString, which treat a stored null the same as a missing name.
 */
package org.elbeno.util.tuple;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of named values. Names are exact: "Name" and "name" are two names.
 */
public class Tuple
{
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void set(String name, Object value)
	{
		values.put(name, value);
	}

	/** The value, or null when absent */
	public Object get(String name)
	{
		return values.get(name);
	}

	/** An Integer as is, another value parsed from its text, null when absent */
	public Integer getInt(String name)
	{
		Object value = values.get(name);
		if (value == null) return null;
		if (value instanceof Integer) return (Integer) value;
		// The text is trimmed before parsing, so " 42 " gives 42, and text that is not a whole
		// number throws NumberFormatException.
		return Integer.valueOf(value.toString().trim());
	}

	/** The value's text, null when absent */
	public String getString(String name)
	{
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}
}

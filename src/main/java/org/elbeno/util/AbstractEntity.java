/*
 * Gives entities name-based field access on top of the get and set that subclasses write, and
 * turns the text form of toString back into an object. The single-value set and
 * setValuesFromString both wrap values in a Tuple and call the subclass's set with strict false,
 * so fields not named keep their values.
 */
package org.elbeno.util;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elbeno.util.tuple.Tuple;

/**
 * Base of entities whose fields are read and written by name.
 */
public abstract class AbstractEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The form an entity's toString writes: TypeName(field='value' ...) with an optional ; */
	private static final Pattern REPRESENTATION = Pattern.compile("\\s*\\w+\\((\\s*\\w+='[^']*')*\\s*\\);?\\s*");
	/**
	 * Captures each name and its quoted value; a value cannot contain a quote.
	 */
	private static final Pattern PAIR = Pattern.compile("(\\w+)='([^']*)'");

	/** The value of a field, by name */
	public abstract Object get(String name);

	/** Applies the tuple's values; strict also sets the fields it lacks to null */
	public abstract void set(Tuple tuple, boolean strict) throws Exception;

	/** Applies only the values present in the tuple */
	public void set(Tuple tuple) throws Exception
	{
		set(tuple, false);
	}

	/** Applies one value */
	public void set(String name, Object value) throws Exception
	{
		// The tuple key is the name exactly as given, so it must match a key the subclass's set
		// looks for. Characteristic finds "name" or "Name" but not "NAME".
		Tuple tuple = new Tuple();
		tuple.set(name, value);
		set(tuple, false);
	}

	/** True when the string has the form an entity's toString writes */
	public static boolean isObjectRepresentation(String value)
	{
		return REPRESENTATION.matcher(value).matches();
	}

	/** A new instance of the class with each name='value' pair applied; 'null' leaves it unset */
	public static AbstractEntity setValuesFromString(String representation, Class<? extends AbstractEntity> klass)
			throws Exception
	{
		// The class needs a no-argument constructor, and the type name in the string is never
		// compared with klass.
		AbstractEntity result = klass.getDeclaredConstructor().newInstance();
		// Pairs are read from the first '(' onward, and a string with no '(' makes substring(-1)
		// throw.
		Matcher pair = PAIR.matcher(representation.substring(representation.indexOf('(')));
		while (pair.find())
		{
			if (!"null".equals(pair.group(2))) result.set(pair.group(1), pair.group(2));
		}
		return result;
	}
}

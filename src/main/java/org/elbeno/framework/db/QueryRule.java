/*
 * One find condition. The three-argument constructor makes a field comparison, and the
 * one-argument form makes a bare operator whose field and value are null, which is how
 * JpaDatabase.find receives OR. Fields are set only in the constructors.
 */
package org.elbeno.framework.db;

/**
 * One condition of a find: a field compared with a value, or an OR that joins the conditions on
 * either side of it.
 */
public class QueryRule
{
	public enum Operator
	{
		EQUALS, OR
	}

	private String field;
	private Operator operator;
	private Object value;

	public QueryRule(String field, Operator operator, Object value)
	{
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public QueryRule(Operator operator)
	{
		this(null, operator, null);
	}

	public String getField()
	{
		return field;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public Object getValue()
	{
		return value;
	}
}

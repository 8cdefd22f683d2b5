/*
 * Gathers the rules of one find for a single entity class. eq appends an EQUALS rule and returns
 * this, so calls chain. find then passes the rules, in the order they were added, to the owning
 * Database's find.
 */
package org.elbeno.framework.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects rules for one entity class; every rule added by eq must hold.
 */
public class Query<E>
{
	private final Database database;
	private final Class<E> klass;
	private final List<QueryRule> rules = new ArrayList<QueryRule>();

	public Query(Database database, Class<E> klass)
	{
		this.database = database;
		this.klass = klass;
	}

	/** Adds the rule field = value */
	public Query<E> eq(String field, Object value)
	{
		rules.add(new QueryRule(field, QueryRule.Operator.EQUALS, value));
		return this;
	}

	/** Finds the entities that match all rules */
	public List<E> find() throws DatabaseException
	{
		return database.find(klass, rules.toArray(new QueryRule[rules.size()]));
	}
}

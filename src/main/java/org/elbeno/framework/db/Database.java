package org.elbeno.framework.db;

import java.util.List;

/**
 * Finds entities by rules.
 */
public interface Database
{
	/** A query on the entities of this class */
	<E> Query<E> query(Class<E> klass);

	/** The entities of this class that match the rules */
	<E> List<E> find(Class<E> klass, QueryRule... rules) throws DatabaseException;
}

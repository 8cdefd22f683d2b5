/*
 * Implements Database by turning a QueryRule array into JPQL with positional parameters and
 * running it on the wrapped EntityManager. For each find, the entity class's mapper is found by a
 * naming rule and created reflectively; it translates field names and marks reference fields.
 * query only builds a Query bound to this database, which calls back into find. Every mapper
 * receives this same EntityManager, so mappers and finds share one persistence context.
 */
package org.elbeno.framework.db.jpa;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.elbeno.fieldtypes.XrefField;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.Query;
import org.elbeno.framework.db.QueryRule;

/**
 * Database on a JPA EntityManager. The caller begins and commits the transactions.
 */
public class JpaDatabase implements Database
{
	private final EntityManager entityManager;

	public JpaDatabase(EntityManager entityManager)
	{
		this.entityManager = entityManager;
	}

	public EntityManager getEntityManager()
	{
		return entityManager;
	}

	@Override
	public <E> Query<E> query(Class<E> klass)
	{
		return new Query<E>(this, klass);
	}

	/**
	 * Rules are joined by AND; an OR rule joins the rules on either side of it by OR, and an OR
	 * with no rule before or after it is ignored. Each field is named as the class's mapper maps
	 * it, and a reference is compared by the referenced id.
	 */
	@Override
	public <E> List<E> find(Class<E> klass, QueryRule... rules) throws DatabaseException
	{
		try
		{
			AbstractJpaMapper<?> mapper = getMapper(klass);
			// The class's simple name is used as the JPQL entity name.
			StringBuilder jpql = new StringBuilder("SELECT e FROM " + klass.getSimpleName() + " e");
			List<Object> values = new ArrayList<Object>();
			boolean or = false;
			for (QueryRule rule : rules)
			{
				if (rule.getOperator() == QueryRule.Operator.OR)
				{
					or = true;
					continue;
				}
				String field = rule.getField();
				if (mapper != null)
				{
					field = mapper.getTableFieldName(field);
					if (mapper.getFieldType(field) instanceof XrefField) field = field + ".id";
				}
				// Example: rules a, OR, b, c give " WHERE (e.a = ?1 OR e.b = ?2) AND (e.c = ?3)".
				// A leading OR changes nothing because the first rule always opens with WHERE.
				jpql.append(values.isEmpty() ? " WHERE (" : (or ? " OR " : ") AND ("));
				jpql.append("e.").append(field).append(" = ?").append(values.size() + 1);
				values.add(rule.getValue());
				or = false;
			}
			if (!values.isEmpty()) jpql.append(")");
			TypedQuery<E> query = entityManager.createQuery(jpql.toString(), klass);
			for (int i = 0; i < values.size(); i++)
			{
				query.setParameter(i + 1, values.get(i));
			}
			return query.getResultList();
		}
		catch (Exception e)
		{
			// Reflection failures, unknown fields and JPQL parse errors all arrive here and are
			// wrapped alike.
			throw new DatabaseException(e);
		}
	}

	/** The mapper of class p.X is p.db.XJpaMapper; null when there is none */
	private AbstractJpaMapper<?> getMapper(Class<?> klass) throws Exception
	{
		String name = klass.getPackage().getName() + ".db." + klass.getSimpleName() + "JpaMapper";
		try
		{
			// A fresh mapper is built on every find, and it needs a public constructor taking a
			// Database; any other reflection failure propagates to find.
			return (AbstractJpaMapper<?>) Class.forName(name).getConstructor(Database.class).newInstance(this);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}
}

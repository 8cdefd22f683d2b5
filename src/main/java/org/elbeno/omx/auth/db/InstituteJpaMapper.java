/*
 * Persists, updates and removes Institute entities through the EntityManager of the JpaDatabase it
 * is built with. It also answers the field-name and field-type lookups that JpaDatabase.find uses
 * to turn rule fields into JPQL paths. The single-entity methods roll back the caller's
 * transaction on any failure, and if no transaction is active that rollback itself fails and its
 * message is thrown instead. The execute methods loop over a list calling those methods and wrap
 * any failure again, so a batch error arrives as a DatabaseException nested inside another.
 * Nothing here begins or commits a transaction.
 */
package org.elbeno.omx.auth.db;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.apache.log4j.Logger;
import org.elbeno.fieldtypes.FieldType;
import org.elbeno.fieldtypes.IntField;
import org.elbeno.fieldtypes.StringField;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.jpa.AbstractJpaMapper;
import org.elbeno.omx.auth.Institute;

/**
 * Mapper for Institute, whose fields are id and Name. Persons refer to it as their Affiliation.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
    "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class InstituteJpaMapper extends AbstractJpaMapper<Institute>
{

	/** Logger */
	private static final Logger log = Logger.getLogger(InstituteJpaMapper.class);

	public InstituteJpaMapper(Database db)
	{
		super(db);

	}

	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		// Ignores the rules and lists every institute with both columns; the string is SQL over
		// table names, so it has to run as a native query rather than as JPQL.
		return "SELECT Institute.id, Institute.Name FROM Institute";
	}

	@Override
	public void create(Institute entity) throws DatabaseException
	{
		try
		{
			// An id means merge, and no id means persist.
			if (entity.getIdValue() != null)
			{
				// merge returns a managed copy held only in this local variable; the caller's
				// instance stays unmanaged.
				entity = getEntityManager().merge(entity);
			}
			else
			{
				// persist makes the caller's own instance managed, so the generated id appears on
				// it once JPA assigns one.
				getEntityManager().persist(entity);
			}
		}
		catch (Exception ex)
		{
			// Any failure rolls back the current transaction. If the rollback fails, its message
			// replaces the original cause.
			try
			{
				getEntityManager().getTransaction().rollback();
			}
			catch (Exception re)
			{
				throw new DatabaseException("An error occurred attempting to roll back the transaction: "
						+ re.getMessage());
			}
			// The original exception becomes the cause, so callers reach the persistence error
			// through getCause.
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void destroy(Institute institute) throws DatabaseException
	{
		try
		{
			try
			{
				// The stored row is looked up by id so that a detached instance can be removed.
				institute = getEntityManager().getReference(Institute.class, institute.getIdValue());
			}
			catch (EntityNotFoundException enfe)
			{
				// institute still holds the caller's instance here, because the failed assignment
				// never took place. This exception is thrown inside the outer try, so the outer
				// catch still rolls back and wraps it once more.
				throw new DatabaseException("The institute with id " + institute.getIdValue().toString()
						+ " no longer exists: " + enfe.getMessage());
			}
			// getReference may defer its existence check, so a missing row can also surface here
			// and reach the outer catch.
			getEntityManager().remove(institute);
		}
		catch (Exception ex)
		{
			try
			{
				getEntityManager().getTransaction().rollback();
			}
			catch (Exception re)
			{
				throw new DatabaseException("An error occurred attempting to roll back the transaction: "
						+ re.getMessage());
			}
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void edit(Institute institute) throws DatabaseException
	{
		try
		{
			// Only detached instances are merged; managed ones are flushed with the transaction.
			if (!getEntityManager().contains(institute))
			{
				// An instance without an id is merged too, which JPA treats as a new row.
				institute = getEntityManager().merge(institute);
			}
		}
		catch (Exception ex)
		{
			try
			{
				getEntityManager().getTransaction().rollback();
			}
			catch (Exception re)
			{
				throw new DatabaseException("An error occurred attempting to roll back the transaction: "
						+ re.getMessage());
			}
			throw new DatabaseException(ex);
		}
	}

	@Override
	public int executeAdd(List<? extends Institute> entities) throws DatabaseException
	{
		// A failure throws, so a caller only ever sees the full count, entities.size(), or 0 for
		// an empty list.
		int count = 0;
		try
		{
			// Runs in list order and stops at the first failure.
			for (Institute institute : entities)
			{
				create(institute);
				count++;
			}
			return count;
		}
		catch (Exception ex)
		{
			// create has already rolled back and wrapped its error, so this adds a second
			// DatabaseException layer.
			throw new DatabaseException(ex);
		}
	}

	@Override
	public int executeUpdate(List<? extends Institute> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			for (Institute institute : entities)
			{
				edit(institute);
				count++;
			}
			return count;
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
	}

	@Override
	public int executeRemove(List<? extends Institute> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			for (Institute institute : entities)
			{
				destroy(institute);
				count++;
			}
			return count;
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
	}

	/**
	 * Accepts plain or "Institute_" prefixed names, ignoring case, for example
	 * "Institute_Name" gives "Name". Unknown names are returned unchanged.
	 */
	public String getTableFieldName(String fieldName)
	{
		// The returned names are attribute names that JpaDatabase.find places after "e.", so an
		// unknown name passes through and fails only when the JPQL is parsed.
		if ("id".equalsIgnoreCase(fieldName))
			return "id";
		if ("Institute_id".equalsIgnoreCase(fieldName))
			return "id";
		if ("Name".equalsIgnoreCase(fieldName))
			return "Name";
		if ("Institute_Name".equalsIgnoreCase(fieldName))
			return "Name";

		return fieldName;
	}

	@Override
	public List<Institute> createList(int size)
	{
		// size is only the initial capacity; the list starts empty.
		return new ArrayList<Institute>(size);
	}

	@Override
	public Institute create()
	{
		return new Institute();
	}

	/**
	 * Institute has no xref fields, so there are no names to turn into ids.
	 */
	public void resolveForeignKeys(List<Institute> entities) throws DatabaseException, ParseException
	{

	}

	/**
	 * Matches the bare name or the "institute." prefix, ignoring case. An unknown field gives null.
	 */
	public FieldType getFieldType(String fieldName)
	{
		// The prefix here is the lower-case "institute.", not the "Institute_" of
		// getTableFieldName. Because find passes the already-mapped name, "Institute_Name" becomes
		// "Name" and is typed as a StringField.
		if ("id".equalsIgnoreCase(fieldName) || "institute.id".equalsIgnoreCase(fieldName))
			return new IntField();
		if ("name".equalsIgnoreCase(fieldName) || "institute.name".equalsIgnoreCase(fieldName))
			return new StringField();

		return null;
	}

	@Override
	public void prepareFileAttachements(List<Institute> entities, File baseDir) throws IOException
	{

	}

	@Override
	public boolean saveFileAttachements(List<Institute> entities, File baseDir) throws IOException
	{
		// Nothing is ever written, so this always reports false.
		return false;
	}

}

/*
 * Moves ElbenoEntity objects to and from the JPA entity manager and names their fields for generic
 * queries. executeAdd, executeUpdate and executeRemove call create, edit and destroy once per
 * entity. Each of those three rolls back the entity manager's current transaction on any failure,
 * so callers must begin a transaction first and commit it themselves. getTableFieldName and
 * getFieldType map outside field names, with or without a type prefix, to the stored column and
 * its field type.
 */
package org.elbeno.omx.core.db;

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
import org.elbeno.omx.core.ElbenoEntity;

/**
 * Mapper for ElbenoEntity, whose fields are id and className. Permissions refer to it by className.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
    "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class ElbenoEntityJpaMapper extends AbstractJpaMapper<ElbenoEntity>
{

	/** Logger */
	private static final Logger log = Logger.getLogger(ElbenoEntityJpaMapper.class);

	public ElbenoEntityJpaMapper(Database db)
	{
		super(db);

	}

	/**
	 * Returns the same SQL for any rules, null included, so the listing holds every row with id in
	 * column 0 and className in column 1.
	 */
	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		return "SELECT ElbenoEntity.id, ElbenoEntity.className FROM ElbenoEntity";
	}

	@Override
	public void create(ElbenoEntity entity) throws DatabaseException
	{
		try
		{
			// An id means merge, and no id means persist.
			if (entity.getIdValue() != null)
			{
				// merge returns a managed copy and leaves the caller's object detached, so later
				// changes to that object are not stored without another call.
				entity = getEntityManager().merge(entity);
			}
			else
			{
				// persist makes the caller's own object managed, so the generated id appears on it
				// once the row is written.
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
			// Reached only when the rollback succeeded, and the original exception becomes the
			// cause.
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void destroy(ElbenoEntity elbenoEntity) throws DatabaseException
	{
		try
		{
			try
			{
				// The stored row is looked up by id so that a detached instance can be removed.
				elbenoEntity = getEntityManager().getReference(ElbenoEntity.class, elbenoEntity.getIdValue());
			}
			catch (EntityNotFoundException enfe)
			{
				// The outer handler below catches this DatabaseException, so a missing row also
				// rolls back the transaction and arrives wrapped once more.
				throw new DatabaseException("The elbenoEntity with id " + elbenoEntity.getIdValue().toString()
						+ " no longer exists: " + enfe.getMessage());
			}
			// remove needs the managed reference, because JPA rejects removing a detached object
			// directly.
			getEntityManager().remove(elbenoEntity);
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
	public void edit(ElbenoEntity elbenoEntity) throws DatabaseException
	{
		try
		{
			// Only detached instances are merged; managed ones are flushed with the transaction.
			if (!getEntityManager().contains(elbenoEntity))
			{
				// The merged copy is held only in this local variable, and the caller's object
				// stays detached.
				elbenoEntity = getEntityManager().merge(elbenoEntity);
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
	public int executeAdd(List<? extends ElbenoEntity> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			// Runs in list order and stops at the first failure.
			for (ElbenoEntity elbenoEntity : entities)
			{
				// create has already rolled back the transaction before throwing, so earlier items
				// of the list in that transaction are undone too, and the partial count is never
				// returned.
				create(elbenoEntity);
				count++;
			}
			return count;
		}
		catch (Exception ex)
		{
			// Wraps create's DatabaseException in another one, so the first failure sits two
			// causes down.
			throw new DatabaseException(ex);
		}
	}

	@Override
	public int executeUpdate(List<? extends ElbenoEntity> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			for (ElbenoEntity elbenoEntity : entities)
			{
				// After the manager has been cleared, entities are detached, so edit merges each
				// one.
				edit(elbenoEntity);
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
	public int executeRemove(List<? extends ElbenoEntity> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			for (ElbenoEntity elbenoEntity : entities)
			{
				// A failure stops the loop after destroy has rolled back, as in executeAdd.
				destroy(elbenoEntity);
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
	 * Accepts plain or "ElbenoEntity_" prefixed names, ignoring case, for example
	 * "ElbenoEntity_className" gives "className". Unknown names are returned unchanged.
	 */
	public String getTableFieldName(String fieldName)
	{
		if ("id".equalsIgnoreCase(fieldName))
			return "id";
		if ("ElbenoEntity_id".equalsIgnoreCase(fieldName))
			return "id";
		if ("className".equalsIgnoreCase(fieldName))
			return "className";
		if ("ElbenoEntity_className".equalsIgnoreCase(fieldName))
			return "className";

		return fieldName;
	}

	@Override
	public List<ElbenoEntity> createList(int size)
	{
		// size is only the initial capacity, and the list starts empty.
		return new ArrayList<ElbenoEntity>(size);
	}

	@Override
	public ElbenoEntity create()
	{
		return new ElbenoEntity();
	}

	/**
	 * ElbenoEntity has no xref fields, so there are no names to turn into ids.
	 */
	public void resolveForeignKeys(List<ElbenoEntity> entities) throws DatabaseException, ParseException
	{

	}

	/**
	 * Matches the bare name or the "elbenoEntity." prefix, ignoring case. An unknown field gives null.
	 */
	public FieldType getFieldType(String fieldName)
	{
		// Each call returns a new field type object.
		if ("id".equalsIgnoreCase(fieldName) || "elbenoEntity.id".equalsIgnoreCase(fieldName))
			return new IntField();
		if ("className".equalsIgnoreCase(fieldName) || "elbenoEntity.className".equalsIgnoreCase(fieldName))
			return new StringField();

		// Unknown names give null rather than an exception, so callers must check the result
		// before using it.
		return null;
	}

	@Override
	public void prepareFileAttachements(List<ElbenoEntity> entities, File baseDir) throws IOException
	{

	}

	@Override
	public boolean saveFileAttachements(List<ElbenoEntity> entities, File baseDir) throws IOException
	{
		// Always false, and nothing is prepared or written for this type.
		return false;
	}

}

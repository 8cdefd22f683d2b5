/*
 * Stores and loads ElbenoGroup objects through the JPA entity manager inherited from
 * AbstractJpaMapper, and describes the group's columns to the framework. The single-row create,
 * edit and destroy methods persist or merge, or remove. If any of them fails, it rolls back the
 * entity manager's transaction before rethrowing as DatabaseException. The executeAdd,
 * executeUpdate and executeRemove methods walk a list in order and call those single-row methods.
 * getTableFieldName and getFieldType accept the same field names that appear in the find query.
 * Groups have no references or attachments, so the foreign-key and file hooks do no work.
 */
package org.elbeno.omx.auth.db;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.apache.log4j.Logger;
import org.elbeno.fieldtypes.EnumField;
import org.elbeno.fieldtypes.FieldType;
import org.elbeno.fieldtypes.IntField;
import org.elbeno.fieldtypes.StringField;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.jpa.AbstractJpaMapper;
import org.elbeno.omx.auth.ElbenoGroup;

/**
 * Data mapper that stores ElbenoGroup through JPA. A group's own table holds only the id;
 * Identifier, Name and __Type live in the ElbenoRole row with the same id.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class ElbenoGroupJpaMapper extends AbstractJpaMapper<ElbenoGroup>
{

	private static final Logger log = Logger.getLogger(ElbenoGroupJpaMapper.class);

	public ElbenoGroupJpaMapper(Database db)
	{
		super(db);
	}

	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		// The rules are not used here: every call returns the same join, which reads Identifier,
		// Name and __Type from the ElbenoRole row that shares the group's id.
		return "SELECT ElbenoGroup.id, ElbenoRole.Identifier, ElbenoRole.Name, ElbenoRole.__Type FROM ElbenoGroup  INNER JOIN ElbenoRole ON (ElbenoGroup.id = ElbenoRole.id)";
	}

	public void create(ElbenoGroup entity) throws DatabaseException
	{
		try
		{
			// A set id means the row may already exist, so merge copies its state onto a managed
			// instance; merge returns that managed copy, and the caller's object itself stays
			// detached.
			if (entity.getIdValue() != null)
			{
				entity = getEntityManager().merge(entity);
			}
			else
			{
				getEntityManager().persist(entity);
			}
		}
		catch (Exception ex)
		{
			try
			{
				// If the rollback also fails, the DatabaseException carries only the rollback
				// message; otherwise the original exception is wrapped.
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

	public void destroy(ElbenoGroup elbenoGroup) throws DatabaseException
	{
		try
		{
			try
			{
				// Looking up by id means the caller's instance need not be managed. The
				// DatabaseException thrown for a missing row is caught by the outer handler, which
				// rolls back and wraps it a second time.
				elbenoGroup = getEntityManager().getReference(ElbenoGroup.class, elbenoGroup.getIdValue());
			}
			catch (EntityNotFoundException enfe)
			{
				throw new DatabaseException("The elbenoGroup with id " + elbenoGroup.getIdValue().toString()
						+ " no longer exists: " + enfe.getMessage());
			}
			getEntityManager().remove(elbenoGroup);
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

	public void edit(ElbenoGroup elbenoGroup) throws DatabaseException
	{
		try
		{
			// A managed instance is already tracked, so its changes are written with the
			// transaction; only a detached one has to be merged.
			if (!getEntityManager().contains(elbenoGroup))
			{
				elbenoGroup = getEntityManager().merge(elbenoGroup);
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

	/**
	 * Returns how many entities were passed to create, for example 0 for an empty list. The first
	 * failure stops the loop, and the entities before it have already been handled. The
	 * DatabaseException from create is wrapped again here.
	 */
	public int executeAdd(List<? extends ElbenoGroup> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			Iterator<? extends ElbenoGroup> it = entities.iterator();
			while (it.hasNext())
			{
				ElbenoGroup elbenoGroup = it.next();
				this.create(elbenoGroup);
				count++;
			}
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	/**
	 * Same loop as executeAdd but through edit; returns the number of entities edited before any
	 * failure.
	 */
	public int executeUpdate(List<? extends ElbenoGroup> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			Iterator<? extends ElbenoGroup> it = entities.iterator();
			while (it.hasNext())
			{
				ElbenoGroup elbenoGroup = it.next();
				this.edit(elbenoGroup);
				count++;
			}
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	/**
	 * Same loop through destroy; each entity is looked up again by its id before removal.
	 */
	public int executeRemove(List<? extends ElbenoGroup> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			Iterator<? extends ElbenoGroup> it = entities.iterator();
			while (it.hasNext())
			{
				ElbenoGroup elbenoGroup = it.next();
				this.destroy(elbenoGroup);
				count++;
			}
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	/**
	 * Accepts both the plain name and the "ElbenoGroup_"-prefixed name, ignoring case. Unknown
	 * names are returned unchanged.
	 */
	public String getTableFieldName(String fieldName)
	{
		// Examples: "elbenogroup_name" becomes "Name", "ID" becomes "id", and "foo" stays "foo".
		if ("id".equalsIgnoreCase(fieldName))
		{
			return "id";
		}
		if ("ElbenoGroup_id".equalsIgnoreCase(fieldName))
		{
			return "id";
		}
		if ("Identifier".equalsIgnoreCase(fieldName))
		{
			return "Identifier";
		}
		if ("ElbenoGroup_Identifier".equalsIgnoreCase(fieldName))
		{
			return "Identifier";
		}
		if ("Name".equalsIgnoreCase(fieldName))
		{
			return "Name";
		}
		if ("ElbenoGroup_Name".equalsIgnoreCase(fieldName))
		{
			return "Name";
		}
		if ("__Type".equalsIgnoreCase(fieldName))
		{
			return "__Type";
		}
		if ("ElbenoGroup___Type".equalsIgnoreCase(fieldName))
		{
			return "__Type";
		}
		return fieldName;
	}

	public List<ElbenoGroup> createList(int size)
	{
		return new ArrayList<ElbenoGroup>(size);
	}

	@Override
	public ElbenoGroup create()
	{
		return new ElbenoGroup();
	}

	/**
	 * The group table holds only id, so there are no labels to turn into ids.
	 */
	public void resolveForeignKeys(List<ElbenoGroup> entities) throws DatabaseException, ParseException
	{
		// no foreign keys to resolve
	}

	public FieldType getFieldType(String fieldName)
	{
		// The id matches with an "elbenoGroup." prefix, while the other three match with an
		// "elbenoRole." prefix, following the tables in the find query. Matching ignores case, and
		// any other name returns null, so callers must allow for it.
		if ("id".equalsIgnoreCase(fieldName) || "elbenoGroup.id".equalsIgnoreCase(fieldName))
		{
			return new IntField();
		}
		if ("identifier".equalsIgnoreCase(fieldName) || "elbenoRole.identifier".equalsIgnoreCase(fieldName))
		{
			return new StringField();
		}
		if ("name".equalsIgnoreCase(fieldName) || "elbenoRole.name".equalsIgnoreCase(fieldName))
		{
			return new StringField();
		}
		if ("__Type".equalsIgnoreCase(fieldName) || "elbenoRole.__Type".equalsIgnoreCase(fieldName))
		{
			return new EnumField();
		}

		return null;
	}

	public void prepareFileAttachements(List<ElbenoGroup> entities, File baseDir) throws IOException
	{
	}

	/**
	 * Always returns false, since no field of this type is a file.
	 */
	public boolean saveFileAttachements(List<ElbenoGroup> entities, File baseDir) throws IOException
	{
		return false;
	}

}

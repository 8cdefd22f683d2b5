/*
 * Maps ElbenoRole entities to the database through JPA. create, edit and destroy act on the shared
 * entity manager and roll back its transaction before throwing DatabaseException, and the batch
 * methods executeAdd, executeUpdate and executeRemove loop over them. The name and type lookups
 * translate caller field names into columns and value types. A role has no references here, so
 * saving needs no foreign-key preparation.
 */
package org.elbeno.omx.auth.db;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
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
import org.elbeno.omx.auth.ElbenoRole;

/**
 * Mapper for ElbenoRole, whose fields here are id, Identifier, Name and the __Type enum.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
    "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class ElbenoRoleJpaMapper extends AbstractJpaMapper<ElbenoRole>
{

	/** Logger */
	private static final Logger log = Logger.getLogger(ElbenoRoleJpaMapper.class);

	public ElbenoRoleJpaMapper(Database db)
	{
		super(db);

	}

	/**
	 * Returns a fixed SELECT of the four role columns from ElbenoRole alone; with no reference
	 * fields there is nothing to join.
	 */
	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		return "SELECT"
				+ " ElbenoRole.id, ElbenoRole.Identifier, ElbenoRole.Name, ElbenoRole.__Type "
				+ "FROM ElbenoRole ";
	}

	@Override
	public void create(ElbenoRole entity) throws DatabaseException
	{
		try
		{
			// A role with an id is merged into its existing row; a null id means a new row is
			// persisted.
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
			// Any failure rolls back the shared entity manager's transaction, so work done earlier
			// in it is lost too; a failing rollback throws its own DatabaseException in place of
			// the original error.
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
	public void destroy(ElbenoRole elbenoRole) throws DatabaseException
	{
		try
		{
			try
			{
				// The role is looked up again by id so remove gets an instance the manager owns; a
				// missing row becomes a DatabaseException, which the outer catch then rolls back
				// and wraps again.
				elbenoRole = getEntityManager().getReference(ElbenoRole.class, elbenoRole.getIdValue());
			}
			catch (EntityNotFoundException enfe)
			{
				throw new DatabaseException("The elbenoRole with id " + elbenoRole.getIdValue().toString()
						+ " no longer exists: " + enfe.getMessage());
			}
			getEntityManager().remove(elbenoRole);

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
	public void edit(ElbenoRole elbenoRole) throws DatabaseException
	{
		try
		{

			// A managed role needs no call, since the manager writes its changes at flush or
			// commit; only a detached one is merged.
			if (!getEntityManager().contains(elbenoRole))
			{
				elbenoRole = getEntityManager().merge(elbenoRole);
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
	public int executeAdd(List<? extends ElbenoRole> entities) throws DatabaseException
	{
		// Roles are created in list order and the first failure throws, so the count is returned
		// only when all succeed; an empty list gives 0.
		int count = 0;
		try
		{
			for (ElbenoRole elbenoRole : entities)
			{
				create(elbenoRole);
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
	public int executeUpdate(List<? extends ElbenoRole> entities) throws DatabaseException
	{
		// Same pattern with edit.
		int count = 0;
		try
		{
			for (ElbenoRole elbenoRole : entities)
			{
				edit(elbenoRole);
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
	public int executeRemove(List<? extends ElbenoRole> entities) throws DatabaseException
	{
		// Same pattern with destroy; every role needs an id, since destroy finds each one by id.
		int count = 0;
		try
		{
			for (ElbenoRole elbenoRole : entities)
			{
				destroy(elbenoRole);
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
	 * Accepts plain or "ElbenoRole_" prefixed names, ignoring case, for example
	 * "elbenorole___type" gives "__Type". Unknown names are returned unchanged.
	 */
	public String getTableFieldName(String fieldName)
	{
		if ("id".equalsIgnoreCase(fieldName))
			return "id";
		if ("ElbenoRole_id".equalsIgnoreCase(fieldName))
			return "id";
		if ("Identifier".equalsIgnoreCase(fieldName))
			return "Identifier";
		if ("ElbenoRole_Identifier".equalsIgnoreCase(fieldName))
			return "Identifier";
		if ("Name".equalsIgnoreCase(fieldName))
			return "Name";
		if ("ElbenoRole_Name".equalsIgnoreCase(fieldName))
			return "Name";
		if ("__Type".equalsIgnoreCase(fieldName))
			return "__Type";
		if ("ElbenoRole___Type".equalsIgnoreCase(fieldName))
			return "__Type";

		return fieldName;
	}

	@Override
	public List<ElbenoRole> createList(int size)
	{
		return new ArrayList<ElbenoRole>(size);
	}

	@Override
	public ElbenoRole create()
	{
		return new ElbenoRole();
	}

	/**
	 * ElbenoRole has no xref fields in this mapper, so there are no names to turn into ids.
	 */
	public void resolveForeignKeys(List<ElbenoRole> entities) throws DatabaseException, ParseException
	{

	}

	/**
	 * Matches the bare name or the "elbenoRole." prefix, ignoring case. An unknown field gives
	 * null.
	 */
	public FieldType getFieldType(String fieldName)
	{
		// retrieve the fieldtype
		if ("id".equalsIgnoreCase(fieldName) || "elbenoRole.id".equalsIgnoreCase(fieldName))
			return new IntField();
		if ("identifier".equalsIgnoreCase(fieldName) || "elbenoRole.identifier".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("name".equalsIgnoreCase(fieldName) || "elbenoRole.name".equalsIgnoreCase(fieldName))
			return new StringField();
		// __Type is the only field typed as an enum; the match ignores case, so
		// "elbenorole.__type" also gives EnumField.
		if ("__Type".equalsIgnoreCase(fieldName) || "elbenoRole.__Type".equalsIgnoreCase(fieldName))
			return new EnumField();

		return null;

	}

	/**
	 * Roles have no attachment fields, so nothing is prepared.
	 */
	@Override
	public void prepareFileAttachements(List<ElbenoRole> entities, File baseDir) throws IOException
	{

	}

	/**
	 * Returns false without writing anything to baseDir.
	 */
	@Override
	public boolean saveFileAttachements(List<ElbenoRole> entities, File baseDir) throws IOException
	{
		return false;
	}

}

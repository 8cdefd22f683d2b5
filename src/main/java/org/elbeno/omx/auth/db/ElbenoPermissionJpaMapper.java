/*
 * Stores and loads ElbenoPermission records through JPA and keeps their role and entity references
 * usable by the entity manager. Before it persists or merges a permission, create settles each
 * reference in one of three ways. It saves a new ElbenoRole or ElbenoEntity through that type's
 * mapper, swaps a detached one for a reference, or loads one from role_Id or entity_Id. edit only
 * fills in missing objects from the ids before it merges. resolveForeignKeys turns role names and
 * entity class names into ids, using one OR-joined query for each referenced type. Failures roll
 * back the transaction and rethrow as DatabaseException, and the batch methods call the single-row
 * methods in list order.
 */
package org.elbeno.omx.auth.db;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityNotFoundException;

import org.apache.log4j.Logger;
import org.elbeno.fieldtypes.EnumField;
import org.elbeno.fieldtypes.FieldType;
import org.elbeno.fieldtypes.IntField;
import org.elbeno.fieldtypes.StringField;
import org.elbeno.fieldtypes.XrefField;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.jpa.AbstractJpaMapper;
import org.elbeno.omx.auth.ElbenoPermission;
import org.elbeno.omx.auth.ElbenoRole;
import org.elbeno.omx.core.ElbenoEntity;
import org.elbeno.omx.core.db.ElbenoEntityJpaMapper;

/**
 * Data mapper that stores ElbenoPermission through JPA, including its references to a
 * ElbenoRole and a ElbenoEntity.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class ElbenoPermissionJpaMapper extends AbstractJpaMapper<ElbenoPermission>
{

	private static final Logger log = Logger.getLogger(ElbenoPermissionJpaMapper.class);

	public ElbenoPermissionJpaMapper(Database db)
	{
		super(db);
	}

	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		// The LEFT JOINs keep permissions that have no role or entity, and those rows get null
		// role__Name and entity_ClassName. The rules argument is not used.
		return "SELECT ElbenoPermission.id, ElbenoPermission.Identifier, ElbenoPermission.Name, ElbenoPermission.role_, ElbenoPermission.entity, ElbenoPermission.permission, xref_role_.Name AS role__Name, xref_entity.className AS entity_ClassName FROM ElbenoPermission  LEFT JOIN ElbenoRole AS xref_role_  ON xref_role_.id = ElbenoPermission.role_ LEFT JOIN ElbenoEntity AS xref_entity  ON xref_entity.id = ElbenoPermission.entity";
	}

	public void create(ElbenoPermission entity) throws DatabaseException
	{
		try
		{

			// References are settled before the permission itself is persisted or merged, so that
			// it points at saved or managed objects. A role object takes precedence; role_Id is
			// read only when no object is set.
			if (entity.getRole() != null)
			{
				if (entity.getRole().getIdValue() == null)
				{
					// A role without an id is saved first through a new ElbenoRoleJpaMapper on the
					// same Database. If that save fails, it throws, and the outer handler rolls
					// back again.
					new ElbenoRoleJpaMapper(getDatabase()).create(entity.getRole()); // cascade
				}
				else
				{
					// getReference gives an instance that is known only by its id. Field changes
					// made on the detached role are therefore not carried into the database by
					// this call.
					if (!getEntityManager().contains(entity.getRole()) && entity.getRole().getIdValue() != null)
					{
						// don't lose detached entity
						entity.setRole(getEntityManager().getReference(ElbenoRole.class,
								entity.getRole().getIdValue()));
					}
				}
			}
			else if (entity.getRole_Id() != null)
			{
				// find returns null when no role has that id, so an unknown role_Id leaves the
				// role null without an error.
				entity.setRole(getEntityManager().find(ElbenoRole.class, entity.getRole_Id()));
			}

			if (entity.getEntity() != null)
			{
				if (entity.getEntity().getIdValue() == null)
				{
					new ElbenoEntityJpaMapper(getDatabase()).create(entity.getEntity()); // cascade
				}
				else
				{
					if (!getEntityManager().contains(entity.getEntity()) && entity.getEntity().getIdValue() != null)
					{
						// don't lose detached entity
						entity.setEntity(getEntityManager().getReference(ElbenoEntity.class,
								entity.getEntity().getIdValue()));
					}
				}
			}
			else if (entity.getEntity_Id() != null)
			{
				// Same lookup as for the role: an unknown entity_Id leaves the entity null.
				entity.setEntity(getEntityManager().find(ElbenoEntity.class, entity.getEntity_Id()));
			}

			// Set id: merge, and the caller's object stays detached. No id: persist.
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

	public void destroy(ElbenoPermission elbenoPermission) throws DatabaseException
	{
		try
		{
			try
			{
				// A missing row becomes a DatabaseException, which the outer handler rolls back
				// and wraps again.
				elbenoPermission = getEntityManager().getReference(ElbenoPermission.class,
						elbenoPermission.getIdValue());
			}
			catch (EntityNotFoundException enfe)
			{
				throw new DatabaseException("The elbenoPermission with id "
						+ elbenoPermission.getIdValue().toString() + " no longer exists: " + enfe.getMessage());
			}
			getEntityManager().remove(elbenoPermission);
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

	public void edit(ElbenoPermission elbenoPermission) throws DatabaseException
	{
		try
		{
			// Ensure that we don't lose tracking of Xref entities

			// 1-to-1 xref
			// A role object already set takes precedence; role_Id is used only when no object is
			// present.
			if (elbenoPermission.getRole() == null && elbenoPermission.getRole_Id() != null)
			{
				// An id with no matching row leaves the role null, because find returns null.
				elbenoPermission.setRole(getEntityManager().find(ElbenoRole.class, elbenoPermission.getRole_Id()));
			}

			// 1-to-1 xref
			if (elbenoPermission.getEntity() == null && elbenoPermission.getEntity_Id() != null)
			{
				elbenoPermission.setEntity(getEntityManager().find(ElbenoEntity.class,
						elbenoPermission.getEntity_Id()));
			}

			// save the changes
			if (!getEntityManager().contains(elbenoPermission))
			{
				elbenoPermission = getEntityManager().merge(elbenoPermission);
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
	 * Counts the permissions handed to create. Each one may also save a new role or entity, and
	 * the loop stops at the first failure.
	 */
	public int executeAdd(List<? extends ElbenoPermission> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			Iterator<? extends ElbenoPermission> it = entities.iterator();
			while (it.hasNext())
			{
				ElbenoPermission elbenoPermission = it.next();
				this.create(elbenoPermission);
				count++;
			}
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	public int executeUpdate(List<? extends ElbenoPermission> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			Iterator<? extends ElbenoPermission> it = entities.iterator();
			while (it.hasNext())
			{
				ElbenoPermission elbenoPermission = it.next();
				this.edit(elbenoPermission);
				count++;
			}
		}
		catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	public int executeRemove(List<? extends ElbenoPermission> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			Iterator<? extends ElbenoPermission> it = entities.iterator();
			while (it.hasNext())
			{
				ElbenoPermission elbenoPermission = it.next();
				this.destroy(elbenoPermission);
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
	 * Names ending in "__Name" or "_ClassName" become paths through the reference: "role__Name"
	 * gives "role_.Name" and "entity_ClassName" gives "entity.className". The "_id" forms give the
	 * raw reference column, so "role__id" gives "role_".
	 */
	public String getTableFieldName(String fieldName)
	{
		if ("id".equalsIgnoreCase(fieldName))
		{
			return "id";
		}
		if ("ElbenoPermission_id".equalsIgnoreCase(fieldName))
		{
			return "id";
		}
		if ("Identifier".equalsIgnoreCase(fieldName))
		{
			return "Identifier";
		}
		if ("ElbenoPermission_Identifier".equalsIgnoreCase(fieldName))
		{
			return "Identifier";
		}
		if ("Name".equalsIgnoreCase(fieldName))
		{
			return "Name";
		}
		if ("ElbenoPermission_Name".equalsIgnoreCase(fieldName))
		{
			return "Name";
		}
		if ("role_".equalsIgnoreCase(fieldName))
		{
			return "role_";
		}
		if ("ElbenoPermission_role_".equalsIgnoreCase(fieldName))
		{
			return "role_";
		}
		if ("entity".equalsIgnoreCase(fieldName))
		{
			return "entity";
		}
		if ("ElbenoPermission_entity".equalsIgnoreCase(fieldName))
		{
			return "entity";
		}
		if ("permission".equalsIgnoreCase(fieldName))
		{
			return "permission";
		}
		if ("ElbenoPermission_permission".equalsIgnoreCase(fieldName))
		{
			return "permission";
		}
		if ("role__id".equalsIgnoreCase(fieldName))
		{
			return "role_";
		}
		if ("ElbenoPermission_role__id".equalsIgnoreCase(fieldName))
		{
			return "role_";
		}
		if ("role__Name".equalsIgnoreCase(fieldName))
		{
			return "role_.Name";
		}
		if ("ElbenoPermission_role__Name".equalsIgnoreCase(fieldName))
		{
			return "role_.Name";
		}
		if ("entity_id".equalsIgnoreCase(fieldName))
		{
			return "entity";
		}
		if ("ElbenoPermission_entity_id".equalsIgnoreCase(fieldName))
		{
			return "entity";
		}
		if ("entity_ClassName".equalsIgnoreCase(fieldName))
		{
			return "entity.className";
		}
		if ("ElbenoPermission_entity_ClassName".equalsIgnoreCase(fieldName))
		{
			return "entity.className";
		}
		return fieldName;
	}

	public List<ElbenoPermission> createList(int size)
	{
		return new ArrayList<ElbenoPermission>(size);
	}

	@Override
	public ElbenoPermission create()
	{
		return new ElbenoPermission();
	}

	public void resolveForeignKeys(List<ElbenoPermission> entities) throws DatabaseException, ParseException
	{
		// A LinkedHashMap keeps each distinct label once, in first-seen order, and each label adds
		// an EQUALS rule followed by an OR rule. For example, role names "admin", "admin", "user"
		// give the keys admin, admin_OR_, user, user_OR_, which is four rules.
		Map<String, QueryRule> role_Rules = new LinkedHashMap<String, QueryRule>();
		Map<String, QueryRule> entityRules = new LinkedHashMap<String, QueryRule>();
		for (ElbenoPermission object : entities)
		{
			// Only rows that lack role_Id but carry role_Name need a lookup; rows that already
			// have an id are left as they are.
			if (object.getRole_Id() == null && object.getRole_Name() != null)
			{
				Object label = object.getRole_Name();
				QueryRule xrefFilter = new QueryRule("Name", QueryRule.Operator.EQUALS, label.toString());
				if (!role_Rules.containsKey(label))
				{
					role_Rules.put("" + label, xrefFilter);
					role_Rules.put("" + label + "_OR_", new QueryRule(QueryRule.Operator.OR));
				}
			}
			if (object.getEntity_Id() == null && object.getEntity_ClassName() != null)
			{
				Object label = object.getEntity_ClassName();
				QueryRule xrefFilter = new QueryRule("className", QueryRule.Operator.EQUALS,
						label.toString());
				if (!entityRules.containsKey(label))
				{
					entityRules.put("" + label, xrefFilter);
					entityRules.put("" + label + "_OR_", new QueryRule(QueryRule.Operator.OR));
				}
			}
		}

		// Maps each fetched role's Name to its id. If two fetched roles share a Name, the one
		// later in the result list wins.
		Map<String, Integer> role__Labels_to_IdMap = new TreeMap<String, Integer>();
		if (role_Rules.size() > 0)
		{
			List<ElbenoRole> role_List = null;

			try
			{
				// One query covers every label. A failure here is wrapped without a rollback.
				role_List = getDatabase().find(ElbenoRole.class,
						role_Rules.values().toArray(new QueryRule[role_Rules.values().size()]));
			}
			catch (Exception e)
			{
				throw new DatabaseException(e);
			}
			for (ElbenoRole xref : role_List)
			{
				String key = "";
				key = key + xref.getName();
				role__Labels_to_IdMap.put(key, xref.getId());
			}
		}
		Map<String, Integer> entity_Labels_to_IdMap = new TreeMap<String, Integer>();
		if (entityRules.size() > 0)
		{
			List<ElbenoEntity> entityList = null;

			try
			{
				entityList = getDatabase().find(ElbenoEntity.class,
						entityRules.values().toArray(new QueryRule[entityRules.values().size()]));
			}
			catch (Exception e)
			{
				throw new DatabaseException(e);
			}
			for (ElbenoEntity xref : entityList)
			{
				String key = "";
				key = key + xref.getClassName();
				entity_Labels_to_IdMap.put(key, xref.getId());
			}
		}
		// The second pass writes the resolved ids back into the objects in place. For example, if
		// "admin" was fetched with id 3, role_Id becomes 3, but a name that was not found, such as
		// "ghost", throws "unknown xref='ghost'". Rows handled before the throw keep their new
		// ids. A row with neither id nor name raises no error.
		for (int i = 0; i < entities.size(); i++)
		{
			ElbenoPermission object = entities.get(i);
			if (object.getRole_Id() == null)
			{
				String key = "";
				if (object.getRole_Name() != null) key = key + object.getRole_Name();
				if (!("".equals(key)) && (role__Labels_to_IdMap.get(key) == null))
				{
					throw new DatabaseException("role__Name cannot be resolved: unknown xref='" + key + "'");
				}
				object.setRole_Id(role__Labels_to_IdMap.get(key));
			}
			if (object.getEntity_Id() == null)
			{
				String key = "";
				// The entity key is the class name, matched exactly against
				// ElbenoEntity.className, the same way role names are matched.
				if (object.getEntity_ClassName() != null) key = key + object.getEntity_ClassName();
				if (!("".equals(key)) && (entity_Labels_to_IdMap.get(key) == null))
				{
					throw new DatabaseException("entity_className cannot be resolved: unknown xref='" + key + "'");
				}
				object.setEntity_Id(entity_Labels_to_IdMap.get(key));
			}

		}
	}

	/**
	 * role_ and entity are reference columns, so they report XrefField. Matching ignores case, and
	 * names such as role__Name or entity_ClassName return null.
	 */
	public FieldType getFieldType(String fieldName)
	{
		if ("id".equalsIgnoreCase(fieldName) || "elbenoPermission.id".equalsIgnoreCase(fieldName))
		{
			return new IntField();
		}
		if ("identifier".equalsIgnoreCase(fieldName) || "elbenoPermission.identifier".equalsIgnoreCase(fieldName))
		{
			return new StringField();
		}
		if ("name".equalsIgnoreCase(fieldName) || "elbenoPermission.name".equalsIgnoreCase(fieldName))
		{
			return new StringField();
		}
		if ("role_".equalsIgnoreCase(fieldName) || "elbenoPermission.role_".equalsIgnoreCase(fieldName))
		{
			return new XrefField();
		}
		if ("entity".equalsIgnoreCase(fieldName) || "elbenoPermission.entity".equalsIgnoreCase(fieldName))
		{
			return new XrefField();
		}
		if ("permission".equalsIgnoreCase(fieldName) || "elbenoPermission.permission".equalsIgnoreCase(fieldName))
		{
			return new EnumField();
		}

		return null;
	}

	public void prepareFileAttachements(List<ElbenoPermission> entities, File baseDir) throws IOException
	{
	}

	/**
	 * Always returns false, since no field of this type is a file.
	 */
	public boolean saveFileAttachements(List<ElbenoPermission> entities, File baseDir) throws IOException
	{
		return false;
	}

}

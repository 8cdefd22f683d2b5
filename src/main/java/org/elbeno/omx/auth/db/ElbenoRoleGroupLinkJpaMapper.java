/*
 * Maps link rows, each pairing a group with a role, between the entity class and the database
 * through JPA. create, edit and destroy work on the shared entity manager and, on any failure,
 * roll back its transaction before throwing DatabaseException. The batch methods executeAdd,
 * executeUpdate and executeRemove just loop over them. Before saving, create and edit turn a bare
 * group_Id or role_Id into a reference the manager can store, while resolveForeignKeys turns group
 * and role names into those ids with one query per type.
 */
package org.elbeno.omx.auth.db;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityNotFoundException;

import org.apache.log4j.Logger;
import org.elbeno.fieldtypes.FieldType;
import org.elbeno.fieldtypes.IntField;
import org.elbeno.fieldtypes.StringField;
import org.elbeno.fieldtypes.XrefField;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.QueryRule.Operator;
import org.elbeno.framework.db.jpa.AbstractJpaMapper;
import org.elbeno.omx.auth.ElbenoGroup;
import org.elbeno.omx.auth.ElbenoRole;
import org.elbeno.omx.auth.ElbenoRoleGroupLink;

/**
 * Mapper for ElbenoRoleGroupLink, whose own columns are id, Identifier and Name plus the two
 * foreign keys group_ and role_.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value =
    "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class ElbenoRoleGroupLinkJpaMapper extends AbstractJpaMapper<ElbenoRoleGroupLink>
{

	/** Logger */
	private static final Logger log = Logger.getLogger(ElbenoRoleGroupLinkJpaMapper.class);

	public ElbenoRoleGroupLinkJpaMapper(Database db)
	{
		super(db);

	}

	/**
	 * Returns one fixed SELECT whose left joins give every row the referenced Name under the
	 * group__Name and role__Name aliases; a link with a null key still appears, with a null alias.
	 */
	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		return "SELECT"
				+ " ElbenoRoleGroupLink.id, ElbenoRoleGroupLink.Identifier, ElbenoRoleGroupLink.Name, ElbenoRoleGroupLink.group_, ElbenoRoleGroupLink.role_, "
				+ "xref_group_.Name AS group__Name, " + "xref_role_.Name AS role__Name "
				+ "FROM ElbenoRoleGroupLink  " + "LEFT JOIN ElbenoRole AS xref_group_  ON xref_group_.id = ElbenoRoleGroupLink.group_ "
				+ "LEFT JOIN ElbenoRole AS xref_role_  ON xref_role_.id = ElbenoRoleGroupLink.role_";
	}

	@Override
	public void create(ElbenoRoleGroupLink entity) throws DatabaseException
	{
		try
		{
			// Each reference is prepared before the link is saved. An unsaved group (null id) is
			// created first, a group with an id that the manager does not hold is swapped for a
			// reference that isn't loaded, and with no group object but a group_Id the row is
			// loaded by find.
			if (entity.getGroup() != null)
			{
				if (entity.getGroup().getIdValue() == null)
				{
					new ElbenoGroupJpaMapper(getDatabase()).create(entity.getGroup());
				}
				else if ((!getEntityManager().contains(entity.getGroup()) && (entity.getGroup().getIdValue() != null)))
				{
					entity.setGroup(getEntityManager().getReference(ElbenoGroup.class, entity.getGroup().getIdValue()));
				}
			}
			else if (entity.getGroup_Id() != null)
			{
				entity.setGroup(getEntityManager().find(ElbenoGroup.class, entity.getGroup_Id()));
			}
			// The role goes through the same three cases as the group above.
			if (entity.getRole() != null)
			{
				if (entity.getRole().getIdValue() == null)
				{
					new ElbenoRoleJpaMapper(getDatabase()).create(entity.getRole());
				}
				else if ((!getEntityManager().contains(entity.getRole()) && (entity.getRole().getIdValue() != null)))
				{
					entity.setRole(getEntityManager().getReference(ElbenoRole.class, entity.getRole().getIdValue()));
				}
			}
			else if (entity.getRole_Id() != null)
			{
				entity.setRole(getEntityManager().find(ElbenoRole.class, entity.getRole_Id()));
			}
			// A link that already has an id is merged into the stored row; one without an id is
			// persisted as a new row.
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
			// Any failure, including one from the nested group or role create, rolls back the
			// shared entity manager's transaction, so earlier work in it is lost too; if the
			// rollback itself fails, that error replaces the original one.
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
	public void destroy(ElbenoRoleGroupLink elbenoRoleGroupLink) throws DatabaseException
	{
		try
		{
			try
			{
				// Looking the link up again by id gives remove an instance the manager owns even
				// when the passed one is detached; the not-found error raised here falls into the
				// outer catch, so it also rolls back and arrives wrapped a second time.
				elbenoRoleGroupLink = getEntityManager().getReference(ElbenoRoleGroupLink.class, elbenoRoleGroupLink.getIdValue());
			}
			catch (EntityNotFoundException enfe)
			{
				throw new DatabaseException("The elbenoRoleGroupLink with id "
						+ elbenoRoleGroupLink.getIdValue().toString() + " no longer exists: " + enfe.getMessage());
			}
			getEntityManager().remove(elbenoRoleGroupLink);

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
	public void edit(ElbenoRoleGroupLink elbenoRoleGroupLink) throws DatabaseException
	{
		try
		{
			// Only a missing group object is filled in from group_Id; when both are set, the
			// object wins and group_Id is not read.
			if ((elbenoRoleGroupLink.getGroup() == null) && (elbenoRoleGroupLink.getGroup_Id() != null))
			{
				elbenoRoleGroupLink.setGroup(
				// TODO dont use find, use EntityManager.getReference(Clazz,
				// getId()) for better performance
						getEntityManager().find(ElbenoGroup.class, elbenoRoleGroupLink.getGroup_Id()));
			}

			// The role reference is filled in the same way.
			if ((elbenoRoleGroupLink.getRole() == null) && (elbenoRoleGroupLink.getRole_Id() != null))
			{
				elbenoRoleGroupLink.setRole(
				// TODO dont use find, use EntityManager.getReference(Clazz,
				// getId()) for better performance
						getEntityManager().find(ElbenoRole.class, elbenoRoleGroupLink.getRole_Id()));
			}

			// A managed link is left alone because its changes are written at flush or commit;
			// only a detached one is merged to copy its state in.
			if (!getEntityManager().contains(elbenoRoleGroupLink))
			{
				elbenoRoleGroupLink = getEntityManager().merge(elbenoRoleGroupLink);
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
	public int executeAdd(List<? extends ElbenoRoleGroupLink> entities) throws DatabaseException
	{
		// Links are created one at a time in list order and the first failure stops the loop,
		// after create has rolled back the transaction; so a failure on the third of five links
		// throws instead of returning 2.
		int count = 0;
		try
		{
			for (ElbenoRoleGroupLink elbenoRoleGroupLink : entities)
			{
				create(elbenoRoleGroupLink);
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
	public int executeUpdate(List<? extends ElbenoRoleGroupLink> entities) throws DatabaseException
	{
		// Same pattern with edit; an empty list returns 0.
		int count = 0;
		try
		{
			for (ElbenoRoleGroupLink elbenoRoleGroupLink : entities)
			{
				edit(elbenoRoleGroupLink);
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
	public int executeRemove(List<? extends ElbenoRoleGroupLink> entities) throws DatabaseException
	{
		// Same pattern with destroy; each link needs an id, since destroy looks it up by id.
		int count = 0;
		try
		{
			for (ElbenoRoleGroupLink elbenoRoleGroupLink : entities)
			{
				destroy(elbenoRoleGroupLink);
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
	 * Accepts plain names or ones prefixed with "ElbenoRoleGroupLink_", ignoring case, and the
	 * aliases of the find query: the __id forms map to the key column and the __Name forms to a
	 * path through the reference, for example "elbenorolegrouplink_role__name" gives "role_.Name".
	 * Unknown names come back unchanged.
	 */
	public String getTableFieldName(String fieldName)
	{
		if ("id".equalsIgnoreCase(fieldName))
			return "id";
		if ("ElbenoRoleGroupLink_id".equalsIgnoreCase(fieldName))
			return "id";
		if ("Identifier".equalsIgnoreCase(fieldName))
			return "Identifier";
		if ("ElbenoRoleGroupLink_Identifier".equalsIgnoreCase(fieldName))
			return "Identifier";
		if ("Name".equalsIgnoreCase(fieldName))
			return "Name";
		if ("ElbenoRoleGroupLink_Name".equalsIgnoreCase(fieldName))
			return "Name";
		if ("group_".equalsIgnoreCase(fieldName))
			return "group_";
		if ("ElbenoRoleGroupLink_group_".equalsIgnoreCase(fieldName))
			return "group_";
		if ("role_".equalsIgnoreCase(fieldName))
			return "role_";
		if ("ElbenoRoleGroupLink_role_".equalsIgnoreCase(fieldName))
			return "role_";
		if ("group__id".equalsIgnoreCase(fieldName))
			return "group_";
		if ("ElbenoRoleGroupLink_group__id".equalsIgnoreCase(fieldName))
			return "group_";
		if ("group__Name".equalsIgnoreCase(fieldName))
			return "group_.Name";
		if ("ElbenoRoleGroupLink_group__Name".equalsIgnoreCase(fieldName))
			return "group_.Name";
		if ("role__id".equalsIgnoreCase(fieldName))
			return "role_";
		if ("ElbenoRoleGroupLink_role__id".equalsIgnoreCase(fieldName))
			return "role_";
		if ("role__Name".equalsIgnoreCase(fieldName))
			return "role_.Name";
		if ("ElbenoRoleGroupLink_role__Name".equalsIgnoreCase(fieldName))
			return "role_.Name";

		return fieldName;
	}

	@Override
	public List<ElbenoRoleGroupLink> createList(int size)
	{
		return new ArrayList<ElbenoRoleGroupLink>(size);
	}

	@Override
	public ElbenoRoleGroupLink create()
	{
		return new ElbenoRoleGroupLink();
	}

	/*
	 * If you do a profiling session (which you should for this code) you might
	 * sail somewhat close to DB related gotcha's. One is the 'select n+1'
	 * gotcha: if you are doing n queries that are very similar you could
	 * replace it by a 1 query with slightly more complicated results.
	 */
	@SuppressWarnings("unchecked")
	public void resolveForeignKeys(List<ElbenoRoleGroupLink> entities) throws DatabaseException, ParseException
	{
		// TODO optimize: restrict number of already seen objects

		// find all labels of xrefs that have to be resolved
		Map<String, QueryRule> group_Rules = new LinkedHashMap<String, QueryRule>();
		Map<String, QueryRule> role_Rules = new LinkedHashMap<String, QueryRule>();
		// First pass: each link with a name but no id adds an EQUALS rule on Name, stored under
		// that name, and then an OR rule under name + "_OR_". The LinkedHashMap keeps that order,
		// so names "a" and "b" give [Name=a, OR, Name=b, OR], and a repeated name keeps one entry.
		for (ElbenoRoleGroupLink object : entities)
		{
			QueryRule xrefFilter;

			if ((object.getGroup_Id() == null) && (object.getGroup_Name() != null))
			{
				Object label = object.getGroup_Name();
				xrefFilter = new QueryRule("Name", Operator.EQUALS, label.toString());
				if (!group_Rules.containsKey(label))
				{
					group_Rules.put("" + label, xrefFilter);
					group_Rules.put("" + label + "_OR_", new QueryRule(Operator.OR));
				}
			}

			if ((object.getRole_Id() == null) && (object.getRole_Name() != null))
			{
				Object label = object.getRole_Name();
				xrefFilter = new QueryRule("Name", Operator.EQUALS, label.toString());
				if (!role_Rules.containsKey(label))
				{
					role_Rules.put("" + label, xrefFilter);
					role_Rules.put("" + label + "_OR_", new QueryRule(Operator.OR));
				}
			}

		}

		// retrieve all the xrefs in a few queries
		List<ElbenoGroup> group_List = null;
		// Indexes the query results from Name to id; if two groups share a Name, the later one in
		// the result list wins.
		Map<String, Integer> group__Labels_to_IdMap = new TreeMap<String, Integer>();
		// The query runs only when at least one link needs a group looked up, so a list whose
		// links all carry ids makes no query.
		if (group_Rules.size() > 0)
		{
			// retrieve all with a few queries
			try
			{
				group_List = getDatabase().find(ElbenoGroup.class,
						group_Rules.values().toArray(new QueryRule[group_Rules.values().size()]));
			}
			catch (Exception e)
			{
				throw new DatabaseException(e);
			}

			// collect all in map
			for (ElbenoGroup xref : group_List)
			{
				// for each label the key contains all labels that are used for
				// that xref
				String key = "";
				
				// The key is the bare Name, the same string the second pass builds from a link's
				// group name, so matching is exact and case-sensitive.
				key += xref.getName();
				group__Labels_to_IdMap.put(key, xref.getId());
			}
		}
		// Roles are fetched and indexed the same way as groups.
		List<ElbenoRole> role_List = null;
		Map<String, Integer> role__Labels_to_IdMap = new TreeMap<String, Integer>();
		if (role_Rules.size() > 0)
		{
			// retrieve all with a few queries
			try
			{
				role_List = getDatabase().find(ElbenoRole.class,
						role_Rules.values().toArray(new QueryRule[role_Rules.values().size()]));
			}
			catch (Exception e)
			{
				throw new DatabaseException(e);
			}

			// collect all in map
			for (ElbenoRole xref : role_List)
			{
				// for each label the key contains all labels that are used for
				// that xref
				String key = "";
				
				key += xref.getName();
				role__Labels_to_IdMap.put(key, xref.getId());
			}
		}

		// Second pass: each link still lacking a group id takes it from the map. A name missing
		// from the results throws, for example group name "x" when no group is named "x", and
		// links earlier in the list keep the ids already set. A null name skips this check.
		for (int i = 0; i < entities.size(); i++)
		{
			ElbenoRoleGroupLink object = entities.get(i);
			if (object.getGroup_Id() == null)
			{

				String key = "";

				if (object.getGroup_Name() != null) key += object.getGroup_Name();

				// if some labels have not been found this the id is null
				if (!"".equals(key) && (group__Labels_to_IdMap.get(key) == null))
				{
					throw (new DatabaseException("group__Name cannot be resolved: unknown xref='" + key + "'"));
				}
				object.setGroup_Id(group__Labels_to_IdMap.get(key));
			}
			// Roles resolve the same way, with their own error message.
			if (object.getRole_Id() == null)
			{

				String key = "";

				if (object.getRole_Name() != null) key += object.getRole_Name();

				// if some labels have not been found this the id is null
				if (!"".equals(key) && (role__Labels_to_IdMap.get(key) == null))
				{
					throw (new DatabaseException("role__Name cannot be resolved: unknown xref='" + key + "'"));
				}
				object.setRole_Id(role__Labels_to_IdMap.get(key));
			}
		}

	}

	/**
	 * Accepts the bare name or the "elbenoRoleGroupLink." prefix, ignoring case, for example
	 * "ElbenoRoleGroupLink.ID" gives IntField. Any other name, including the __Name aliases,
	 * gives null.
	 */
	public FieldType getFieldType(String fieldName)
	{
		// retrieve the fieldtype
		if ("id".equalsIgnoreCase(fieldName) || "elbenoRoleGroupLink.id".equalsIgnoreCase(fieldName))
			return new IntField();
		if ("identifier".equalsIgnoreCase(fieldName) || "elbenoRoleGroupLink.identifier".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("name".equalsIgnoreCase(fieldName) || "elbenoRoleGroupLink.name".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("group_".equalsIgnoreCase(fieldName) || "elbenoRoleGroupLink.group_".equalsIgnoreCase(fieldName))
			return new XrefField();
		if ("role_".equalsIgnoreCase(fieldName) || "elbenoRoleGroupLink.role_".equalsIgnoreCase(fieldName))
			return new XrefField();

		return null;

	}

	/**
	 * Links have no attachment fields, so nothing is prepared.
	 */
	@Override
	public void prepareFileAttachements(List<ElbenoRoleGroupLink> entities, File baseDir) throws IOException
	{

	}

	/**
	 * Returns false without writing anything to baseDir.
	 */
	@Override
	public boolean saveFileAttachements(List<ElbenoRoleGroupLink> entities, File baseDir) throws IOException
	{
		return false;
	}

}

/*
 * Maps Person entities to the database through JPA, extending AbstractJpaMapper. create, edit and
 * destroy act on the entity manager, first resolving the Affiliation (Institute) and Roles
 * (PersonRole) references. The batch execute methods loop over those and count successes.
 * resolveForeignKeys turns affiliation names and role identifiers into ids, with at most one query
 * per reference type. getTableFieldName and getFieldType translate field names for query building,
 * and failures in single-entity operations roll back the entity manager's transaction and are
 * rethrown as DatabaseException.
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
import org.elbeno.fieldtypes.EnumField;
import org.elbeno.fieldtypes.FieldType;
import org.elbeno.fieldtypes.IntField;
import org.elbeno.fieldtypes.StringField;
import org.elbeno.fieldtypes.TextField;
import org.elbeno.fieldtypes.XrefField;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.jpa.AbstractJpaMapper;
import org.elbeno.omx.auth.Institute;
import org.elbeno.omx.auth.Person;
import org.elbeno.omx.auth.PersonRole;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class PersonJpaMapper extends AbstractJpaMapper<Person>
{
	private static final Logger log = Logger.getLogger(PersonJpaMapper.class);

	/**
	 * The database passed here is what getDatabase() returns later, both for the nested Institute
	 * and PersonRole mappers in create and for the label lookups in resolveForeignKeys.
	 */
	public PersonJpaMapper(Database db)
	{
		super(db);
	}

	@Override
	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		// Person's columns are split over two tables sharing the id: Characteristic holds
		// Identifier, Name, __Type and description, while Person holds the rest. The two LEFT
		// JOINs add the affiliation's Name and the role's Identifier as aliased label columns, so
		// a person with no affiliation or role still appears, with nulls in those columns.
		return "SELECT Person.id, Characteristic.Identifier, Characteristic.Name, Characteristic.__Type, "
				+ "Characteristic.description, Person.Address, Person.Phone, Person.Email, Person.Fax, "
				+ "Person.tollFreePhone, Person.City, Person.Country, Person.FirstName, Person.MidInitials, "
				+ "Person.LastName, Person.Title, Person.Affiliation, Person.Department, Person.Roles, "
				+ "xref_Affiliation.Name AS Affiliation_Name, "
				+ "xref_Roles.Identifier AS Roles_Identifier "
				+ "FROM Person "
				+ " INNER JOIN Characteristic ON (Person.id = Characteristic.id)"
				+ " LEFT JOIN Institute AS xref_Affiliation "
				+ " ON xref_Affiliation.id = Person.Affiliation LEFT JOIN Characteristic AS xref_Roles "
				+ " ON xref_Roles.id = Person.Roles";
	}

	@Override
	public void create(Person entity) throws DatabaseException
	{
		try
		{

			// cascade insert unsaved xrefs
			if (entity.getAffiliation() != null)
			{
				// An Institute without an id has never been stored, so it is created through its
				// own mapper first; that gives it an id before the person that points to it is
				// persisted.
				if (entity.getAffiliation().getIdValue() == null)
				{
					InstituteJpaMapper mapper = new InstituteJpaMapper(getDatabase());
					mapper.create(entity.getAffiliation());

				}
				else if (!this.getEntityManager().contains(entity.getAffiliation())
						&& entity.getAffiliation().getIdValue() != null)
				{
					entity.setAffiliation(this.getEntityManager().getReference(Institute.class,
							entity.getAffiliation().getIdValue()));
				}
			}
			else if (entity.getAffiliation_Id() != null)
			{
				// When only the foreign key id is set, the object is loaded with find; if no
				// Institute has that id, find returns null and the affiliation stays empty.
				entity.setAffiliation(this.getEntityManager().find(Institute.class, entity.getAffiliation_Id()));
			}

			// cascade insert unsaved xrefs
			if (entity.getRoles() != null)
			{
				// Roles follows the same three cases as Affiliation: create an unsaved PersonRole,
				// replace an untracked one by a reference, or load one from the bare id.
				if (entity.getRoles().getIdValue() == null)
				{
					PersonRoleJpaMapper mapper = new PersonRoleJpaMapper(getDatabase());
					mapper.create(entity.getRoles());

				}
				else if (!this.getEntityManager().contains(entity.getRoles()) && entity.getRoles().getIdValue() != null)
				{
					entity.setRoles(this.getEntityManager().getReference(PersonRole.class,
							entity.getRoles().getIdValue()));
				}
			}
			else if (entity.getRoles_Id() != null)
			{
				entity.setRoles(this.getEntityManager().find(PersonRole.class, entity.getRoles_Id()));
			}

			// A person that already has an id goes through merge, which works on a managed copy; a
			// new person is persisted directly and gets its id from the entity manager.
			if (entity.getIdValue() != null)
			{
				entity = this.getEntityManager().merge(entity);
			}
			else
			{
				this.getEntityManager().persist(entity);
			}
		} catch (Exception ex)
		{
			// Any failure rolls back the current transaction before rethrowing. If the rollback
			// itself fails, that exception replaces the original one, and only the rollback
			// message is kept.
			try
			{
				this.getEntityManager().getTransaction().rollback();
			} catch (Exception re)
			{
				throw new DatabaseException("An error occurred attempting to roll back the transaction: "
						+ re.getMessage());
			}
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void destroy(Person person) throws DatabaseException
	{
		try
		{
			try
			{
				// getReference supplies the managed instance that remove requires. A missing row
				// is reported with its id, and that DatabaseException is then caught by the outer
				// handler, which rolls back and wraps it again.
				person = this.getEntityManager().getReference(Person.class, person.getIdValue());
			} catch (EntityNotFoundException enfe)
			{
				throw new DatabaseException("The person with id " + person.getIdValue().toString()
						+ " no longer exists: " + enfe.getMessage());
			}
			this.getEntityManager().remove(person);
		} catch (Exception ex)
		{
			try
			{
				this.getEntityManager().getTransaction().rollback();
			} catch (Exception re)
			{
				throw new DatabaseException("An error occurred attempting to roll back the transaction: "
						+ re.getMessage());
			}
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void edit(Person person) throws DatabaseException
	{
		try
		{
			// Unlike create, edit only fills a reference from its id when the object is absent; it
			// never creates a new Institute or PersonRole.
			if (person.getAffiliation() == null && person.getAffiliation_Id() != null)
				person.setAffiliation(this.getEntityManager().find(Institute.class, person.getAffiliation_Id()));

			if (person.getRoles() == null && person.getRoles_Id() != null)
				person.setRoles(this.getEntityManager().find(PersonRole.class, person.getRoles_Id()));

			// An entity this manager already tracks needs no merge, because JPA writes changes to
			// managed entities when it flushes; an untracked one is merged so its state is copied
			// onto a managed instance.
			if (!this.getEntityManager().contains(person))
				person = this.getEntityManager().merge(person);

		} catch (Exception ex)
		{
			try
			{
				this.getEntityManager().getTransaction().rollback();
			} catch (Exception re)
			{
				throw new DatabaseException("An error occurred attempting to roll back the transaction: "
						+ re.getMessage());
			}
			throw new DatabaseException(ex);
		}
	}

	@Override
	public int executeAdd(List<? extends Person> entities) throws DatabaseException
	{
		// On success the count equals the list size, and 0 for an empty list. The first failing
		// create stops the loop, and its exception, already rolled back and wrapped by create, is
		// wrapped once more, so the partial count is never returned.
		int count = 0;
		try
		{
			for (Person person : entities)
			{
				this.create(person);
				++count;
			}
		} catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	@Override
	public int executeUpdate(List<? extends Person> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			// Same pattern as executeAdd, with edit applied to each person in list order.
			for (Person person : entities)
			{
				this.edit(person);
				++count;
			}
		} catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	@Override
	public int executeRemove(List<? extends Person> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			// Same pattern again: each person is removed in order, and the first failure ends the
			// batch.
			for (Person person : entities)
			{
				destroy(person);
				++count;
			}
		} catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	@Override
	public String getTableFieldName(String fieldName)
	{
		// Matching ignores case, and every column answers to both its bare name and a
		// "Person_"-prefixed alias. The "_id" aliases point at the foreign key columns, and the
		// label aliases become dotted paths; for example "person_roles_identifier" returns
		// "Roles.Identifier". Names that match nothing are returned unchanged.
		if ("id".equalsIgnoreCase(fieldName)) return "id";
		if ("Person_id".equalsIgnoreCase(fieldName)) return "id";
		if ("Identifier".equalsIgnoreCase(fieldName)) return "Identifier";
		if ("Person_Identifier".equalsIgnoreCase(fieldName)) return "Identifier";
		if ("Name".equalsIgnoreCase(fieldName)) return "Name";
		if ("Person_Name".equalsIgnoreCase(fieldName)) return "Name";
		if ("__Type".equalsIgnoreCase(fieldName)) return "__Type";
		if ("Person___Type".equalsIgnoreCase(fieldName)) return "__Type";
		if ("description".equalsIgnoreCase(fieldName)) return "description";
		if ("Person_description".equalsIgnoreCase(fieldName)) return "description";
		if ("Address".equalsIgnoreCase(fieldName)) return "Address";
		if ("Person_Address".equalsIgnoreCase(fieldName)) return "Address";
		if ("Phone".equalsIgnoreCase(fieldName)) return "Phone";
		if ("Person_Phone".equalsIgnoreCase(fieldName)) return "Phone";
		if ("Email".equalsIgnoreCase(fieldName)) return "Email";
		if ("Person_Email".equalsIgnoreCase(fieldName)) return "Email";
		if ("Fax".equalsIgnoreCase(fieldName)) return "Fax";
		if ("Person_Fax".equalsIgnoreCase(fieldName)) return "Fax";
		if ("tollFreePhone".equalsIgnoreCase(fieldName)) return "tollFreePhone";
		if ("Person_tollFreePhone".equalsIgnoreCase(fieldName)) return "tollFreePhone";
		if ("City".equalsIgnoreCase(fieldName)) return "City";
		if ("Person_City".equalsIgnoreCase(fieldName)) return "City";
		if ("Country".equalsIgnoreCase(fieldName)) return "Country";
		if ("Person_Country".equalsIgnoreCase(fieldName)) return "Country";
		if ("FirstName".equalsIgnoreCase(fieldName)) return "FirstName";
		if ("Person_FirstName".equalsIgnoreCase(fieldName)) return "FirstName";
		if ("MidInitials".equalsIgnoreCase(fieldName)) return "MidInitials";
		if ("Person_MidInitials".equalsIgnoreCase(fieldName)) return "MidInitials";
		if ("LastName".equalsIgnoreCase(fieldName)) return "LastName";
		if ("Person_LastName".equalsIgnoreCase(fieldName)) return "LastName";
		if ("Title".equalsIgnoreCase(fieldName)) return "Title";
		if ("Person_Title".equalsIgnoreCase(fieldName)) return "Title";
		if ("Affiliation".equalsIgnoreCase(fieldName)) return "Affiliation";
		if ("Person_Affiliation".equalsIgnoreCase(fieldName)) return "Affiliation";
		if ("Department".equalsIgnoreCase(fieldName)) return "Department";
		if ("Person_Department".equalsIgnoreCase(fieldName)) return "Department";
		if ("Roles".equalsIgnoreCase(fieldName)) return "Roles";
		if ("Person_Roles".equalsIgnoreCase(fieldName)) return "Roles";
		if ("Affiliation_id".equalsIgnoreCase(fieldName)) return "Affiliation";
		if ("Person_Affiliation_id".equalsIgnoreCase(fieldName)) return "Affiliation";
		if ("Affiliation_Name".equalsIgnoreCase(fieldName)) return "Affiliation.Name";
		if ("Person_Affiliation_Name".equalsIgnoreCase(fieldName)) return "Affiliation.Name";
		if ("Roles_id".equalsIgnoreCase(fieldName)) return "Roles";
		if ("Person_Roles_id".equalsIgnoreCase(fieldName)) return "Roles";
		if ("Roles_Identifier".equalsIgnoreCase(fieldName)) return "Roles.Identifier";
		if ("Person_Roles_Identifier".equalsIgnoreCase(fieldName)) return "Roles.Identifier";
		return fieldName;
	}

	@Override
	public List<Person> createList(int size)
	{
		// The size only sets the initial capacity; the returned list is empty.
		return new ArrayList<Person>(size);
	}

	@Override
	public Person create()
	{
		return new Person();
	}

	@Override
	public void resolveForeignKeys(List<Person> entities) throws DatabaseException, ParseException
	{
		// xref Affiliation

		Map<String, QueryRule> affiliationRules = new LinkedHashMap<String, QueryRule>();
		// xref Roles

		Map<String, QueryRule> rolesRules = new LinkedHashMap<String, QueryRule>();

		// First pass: collect one filter for each distinct label, only for persons that have a
		// label but no id yet. Each label adds its EQUALS rule followed by an OR rule, and the
		// LinkedHashMap keeps that order; for example, names "A" then "B" give Name=A, OR, Name=B,
		// OR. A repeated label is skipped by the containsKey check.
		for (Person object : entities)
		{

			if (object.getAffiliation_Id() == null && object.getAffiliation_Name() != null)
			{
				Object label = object.getAffiliation_Name();

				QueryRule xrefFilter = new QueryRule("Name", QueryRule.Operator.EQUALS, label.toString());

				if (label != null && !affiliationRules.containsKey(label))
				{
					affiliationRules.put("" + label, xrefFilter);
					affiliationRules.put("" + label + "_OR_", new QueryRule(QueryRule.Operator.OR));
				}
			}
			if (object.getRoles_Id() == null && object.getRoles_Identifier() != null)
			{
				Object label = object.getRoles_Identifier();

				QueryRule xrefFilter = new QueryRule("Identifier", QueryRule.Operator.EQUALS, label.toString());

				if (label != null && !rolesRules.containsKey(label))
				{
					rolesRules.put("" + label, xrefFilter);
					rolesRules.put("" + label + "_OR_", new QueryRule(QueryRule.Operator.OR));
				}
			}
		}

		// xref Institute
		Map<String, Integer> affiliation_Labels_to_IdMap = new TreeMap<String, Integer>();
		// The lookup runs only when at least one label was collected, so a list that needs no
		// resolving causes no query.
		if (affiliationRules.size() > 0)
		{
			List<Institute> affiliationList = null;
			try
			{
				affiliationList = getDatabase().find(Institute.class,
						affiliationRules.values().toArray(new QueryRule[affiliationRules.values().size()]));
			} catch (Exception e)
			{
				throw new DatabaseException(e);
			}
			// Each returned Institute is indexed by name. If two institutes share a name, the
			// later one in the result overwrites the earlier one's id.
			for (Institute xref : affiliationList)
			{
				String key = "";
				key = key + xref.getName();
				affiliation_Labels_to_IdMap.put(key, xref.getId());
			}
		}
		// xref PersonRole
		Map<String, Integer> roles_Labels_to_IdMap = new TreeMap<String, Integer>();
		if (rolesRules.size() > 0)
		{
			List<PersonRole> rolesList = null;
			try
			{
				rolesList = getDatabase().find(PersonRole.class,
						rolesRules.values().toArray(new QueryRule[rolesRules.values().size()]));
			} catch (Exception e)
			{
				throw new DatabaseException(e);
			}
			for (PersonRole xref : rolesList)
			{
				String key = "";
				key = key + xref.getIdentifier();
				roles_Labels_to_IdMap.put(key, xref.getId());
			}
		}

		// Second pass: each person still lacking an id gets the id found for its label. An unknown
		// label throws, and persons earlier in the list keep the ids already set. A person with no
		// label raises no error here.
		for (int i = 0; i < entities.size(); ++i)
		{
			Person object = entities.get(i);

			if (object.getAffiliation_Id() == null)
			{
				String key = "";
				if (object.getAffiliation_Name() != null) key = key + object.getAffiliation_Name();

				if (!"".equals(key) && affiliation_Labels_to_IdMap.get(key) == null)
					throw new DatabaseException("Affiliation_Name cannot be resolved: unknown xref='" + key + "'");
				object.setAffiliation_Id(affiliation_Labels_to_IdMap.get(key));
			}
			if (object.getRoles_Id() == null)
			{
				String key = "";
				if (object.getRoles_Identifier() != null) key = key + object.getRoles_Identifier();

				if (!"".equals(key) && roles_Labels_to_IdMap.get(key) == null)
					throw new DatabaseException("Roles_Identifier cannot be resolved: unknown xref='" + key + "'");
				object.setRoles_Id(roles_Labels_to_IdMap.get(key));
			}
		}
	}

	@Override
	public FieldType getFieldType(String fieldName)
	{
		// Each field matches its bare name or its table-qualified name, ignoring case:
		// "characteristic." for the four columns stored there and "person." for the rest. The two
		// references give XrefField, a new instance is built on every call, and an unknown name
		// yields null.
		if ("id".equalsIgnoreCase(fieldName) || "person.id".equalsIgnoreCase(fieldName)) return new IntField();
		if ("identifier".equalsIgnoreCase(fieldName) || "characteristic.identifier".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("name".equalsIgnoreCase(fieldName) || "characteristic.name".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("__Type".equalsIgnoreCase(fieldName) || "characteristic.__Type".equalsIgnoreCase(fieldName))
			return new EnumField();
		if ("description".equalsIgnoreCase(fieldName) || "characteristic.description".equalsIgnoreCase(fieldName))
			return new TextField();
		if ("address".equalsIgnoreCase(fieldName) || "person.address".equalsIgnoreCase(fieldName))
			return new TextField();
		if ("phone".equalsIgnoreCase(fieldName) || "person.phone".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("email".equalsIgnoreCase(fieldName) || "person.email".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("fax".equalsIgnoreCase(fieldName) || "person.fax".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("tollFreePhone".equalsIgnoreCase(fieldName) || "person.tollFreePhone".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("city".equalsIgnoreCase(fieldName) || "person.city".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("country".equalsIgnoreCase(fieldName) || "person.country".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("firstName".equalsIgnoreCase(fieldName) || "person.firstName".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("midInitials".equalsIgnoreCase(fieldName) || "person.midInitials".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("lastName".equalsIgnoreCase(fieldName) || "person.lastName".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("title".equalsIgnoreCase(fieldName) || "person.title".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("affiliation".equalsIgnoreCase(fieldName) || "person.affiliation".equalsIgnoreCase(fieldName))
			return new XrefField();
		if ("department".equalsIgnoreCase(fieldName) || "person.department".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("roles".equalsIgnoreCase(fieldName) || "person.roles".equalsIgnoreCase(fieldName))
			return new XrefField();

		return null;
	}

	/**
	 * Nothing is prepared for Person entities; the list and baseDir are left untouched.
	 */
	@Override
	public void prepareFileAttachements(List<Person> entities, File baseDir) throws IOException
	{

	}

	/**
	 * Reports false without writing anything under baseDir.
	 */
	@Override
	public boolean saveFileAttachements(List<Person> entities, File baseDir) throws IOException
	{
		return false;
	}

}

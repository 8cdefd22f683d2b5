/*
 * Saves, edits and removes PersonRole entities through the shared JpaDatabase's EntityManager,
 * handling the role's one reference, its ontology, which may be given as an object, an id or an
 * Identifier label. resolveForeignKeys turns labels into ids with a single OR-joined find on the
 * Database, and create and edit turn an id into a loaded Ontology before saving. For a label to
 * count, resolveForeignKeys must therefore run before create or edit. Each single-entity failure
 * rolls back the caller's transaction, and the execute methods stop at the first failure.
 * getTableFieldName and getFieldType serve JpaDatabase.find when rules target PersonRole.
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
import org.elbeno.omx.auth.PersonRole;
import org.elbeno.omx.observ.target.Ontology;

/**
 * JPA mapper for PersonRole. Its id, Identifier, Name, __Type and description come from the
 * Characteristic table, ontology, termAccession and definition from the OntologyTerm table, and
 * ontology is an xref to Ontology.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "Too much template code required to prevent warnings")
public class PersonRoleJpaMapper extends AbstractJpaMapper<PersonRole>
{
	private static final Logger log = Logger.getLogger(PersonRoleJpaMapper.class);

	public PersonRoleJpaMapper(Database db)
	{
		super(db);
	}

	/**
	 * The rules argument is not used here; the query always returns every PersonRole. The LEFT
	 * JOIN keeps roles without an ontology, whose label column then comes back null.
	 */
	@Override
	public String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException
	{
		// The INNER JOINs on the shared id drop any role that lacks either an OntologyTerm row or
		// a Characteristic row. The alias xref_ontology reads the referenced ontology's Identifier
		// from the Characteristic table and returns it as ontology_Identifier.
		return "SELECT PersonRole.id, Characteristic.Identifier, Characteristic.Name, Characteristic.__Type, "
				+ "Characteristic.description, OntologyTerm.ontology, OntologyTerm.termAccession, "
				+ "OntologyTerm.definition, xref_ontology.Identifier AS ontology_Identifier "
				+ "FROM PersonRole "
				+ " INNER JOIN OntologyTerm ON (PersonRole.id = OntologyTerm.id)"
				+ " INNER JOIN Characteristic ON (PersonRole.id = Characteristic.id)"
				+ " LEFT JOIN Characteristic AS xref_ontology ON xref_ontology.id = OntologyTerm.ontology";
	}

	/**
	 * The ontology must be stored or attached before the role is saved. Ontology has no mapper of
	 * its own, so an unsaved one is persisted directly.
	 */
	@Override
	public void create(PersonRole entity) throws DatabaseException
	{
		try
		{
			// cascade insert unsaved xrefs
			if (entity.getOntology() != null)
			{
				// An ontology without an id has never been stored, so it is persisted first and
				// the role's foreign key can point at it.
				if (entity.getOntology().getIdValue() == null)
				{
					this.getEntityManager().persist(entity.getOntology());
				}
				else if (!this.getEntityManager().contains(entity.getOntology())
						&& entity.getOntology().getIdValue() != null)
				{
					// A stored but unmanaged ontology is replaced by a reference from this
					// EntityManager, so saving the role does not re-save the ontology's state.
					entity.setOntology(this.getEntityManager().getReference(Ontology.class,
							entity.getOntology().getIdValue()));
				}
			}
			else if (entity.getOntology_Id() != null)
			{
				// Only the id is known here. find returns null for an id with no row, which leaves
				// the role without an ontology instead of failing.
				entity.setOntology(this.getEntityManager().find(Ontology.class, entity.getOntology_Id()));
			}

			// An entity with an id is merged; otherwise it is persisted.
			if (entity.getIdValue() != null)
			{
				// merge returns a managed copy that is held only in this local variable; the
				// caller's object stays unmanaged and keeps a null id if it is new.
				entity = this.getEntityManager().merge(entity);
			}
			else
			{
				this.getEntityManager().persist(entity);
			}
		} catch (Exception ex)
		{
			// Any failure rolls back the current transaction before the error is rethrown. If the
			// rollback itself fails, that error is thrown instead and the original cause is lost.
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

	/**
	 * remove needs a managed instance, so the entity is first re-fetched by id.
	 */
	@Override
	public void destroy(PersonRole personRole) throws DatabaseException
	{
		try
		{
			try
			{
				// getReference may not query the database yet, so a missing row can instead
				// surface at remove and land in the outer catch.
				personRole = this.getEntityManager().getReference(PersonRole.class, personRole.getIdValue());
			} catch (EntityNotFoundException enfe)
			{
				// Thrown inside the outer try, so the outer catch still rolls back and wraps this
				// message in a second DatabaseException.
				throw new DatabaseException("The personRole with id " + personRole.getIdValue().toString()
						+ " no longer exists: " + enfe.getMessage());
			}
			this.getEntityManager().remove(personRole);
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

	/**
	 * The ontology is loaded from its id only when no object is set.
	 */
	@Override
	public void edit(PersonRole personRole) throws DatabaseException
	{
		try
		{
			// Unlike create, edit neither persists an unsaved ontology object nor swaps a set
			// object for a reference; the object is merged along with the role as it stands.
			if (personRole.getOntology() == null && personRole.getOntology_Id() != null)
				personRole.setOntology(this.getEntityManager().find(Ontology.class, personRole.getOntology_Id()));

			// Only a detached role is merged.
			if (!this.getEntityManager().contains(personRole))
				personRole = this.getEntityManager().merge(personRole);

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
	public int executeAdd(List<? extends PersonRole> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			// Stops at the first failing role. The rollback in create then discards the roles
			// saved before it as well, since they share the transaction.
			for (PersonRole personRole : entities)
			{
				this.create(personRole);
				++count;
			}
		} catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		// Reached only when every role succeeded, so the count equals entities.size(), or 0 for an
		// empty list.
		return count;
	}

	@Override
	public int executeUpdate(List<? extends PersonRole> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			for (PersonRole personRole : entities)
			{
				this.edit(personRole);
				++count;
			}
		} catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	@Override
	public int executeRemove(List<? extends PersonRole> entities) throws DatabaseException
	{
		int count = 0;
		try
		{
			for (PersonRole personRole : entities)
			{
				destroy(personRole);
				++count;
			}
		} catch (Exception ex)
		{
			throw new DatabaseException(ex);
		}
		return count;
	}

	/**
	 * Both the bare name and the PersonRole_-prefixed name are accepted, ignoring case.
	 * ontology_id maps to the foreign key and ontology_Identifier to ontology.Identifier. Any
	 * other name is returned unchanged.
	 */
	@Override
	public String getTableFieldName(String fieldName)
	{
		if ("id".equalsIgnoreCase(fieldName)) return "id";
		if ("PersonRole_id".equalsIgnoreCase(fieldName)) return "id";
		if ("Identifier".equalsIgnoreCase(fieldName)) return "Identifier";
		if ("PersonRole_Identifier".equalsIgnoreCase(fieldName)) return "Identifier";
		if ("Name".equalsIgnoreCase(fieldName)) return "Name";
		if ("PersonRole_Name".equalsIgnoreCase(fieldName)) return "Name";
		if ("__Type".equalsIgnoreCase(fieldName)) return "__Type";
		if ("PersonRole___Type".equalsIgnoreCase(fieldName)) return "__Type";
		if ("description".equalsIgnoreCase(fieldName)) return "description";
		if ("PersonRole_description".equalsIgnoreCase(fieldName)) return "description";
		if ("ontology".equalsIgnoreCase(fieldName)) return "ontology";
		if ("PersonRole_ontology".equalsIgnoreCase(fieldName)) return "ontology";
		if ("termAccession".equalsIgnoreCase(fieldName)) return "termAccession";
		if ("PersonRole_termAccession".equalsIgnoreCase(fieldName)) return "termAccession";
		if ("definition".equalsIgnoreCase(fieldName)) return "definition";
		if ("PersonRole_definition".equalsIgnoreCase(fieldName)) return "definition";
		// The association and its id map to the same path. Example: a rule ontology_id = 3 maps to
		// "ontology", getFieldType reports an XrefField, and JpaDatabase.find writes
		// "e.ontology.id = ?1".
		if ("ontology_id".equalsIgnoreCase(fieldName)) return "ontology";
		if ("PersonRole_ontology_id".equalsIgnoreCase(fieldName)) return "ontology";
		// getFieldType has no entry for this path, so find compares e.ontology.Identifier with the
		// label directly.
		if ("ontology_Identifier".equalsIgnoreCase(fieldName)) return "ontology.Identifier";
		if ("PersonRole_ontology_Identifier".equalsIgnoreCase(fieldName)) return "ontology.Identifier";
		return fieldName;
	}

	@Override
	public List<PersonRole> createList(int size)
	{
		return new ArrayList<PersonRole>(size);
	}

	@Override
	public PersonRole create()
	{
		// Only constructs a role; nothing is stored until create(entity) is called.
		return new PersonRole();
	}

	/**
	 * Fills ontology_Id from ontology_Identifier for roles that have the label but no id, with
	 * one find for all of them, and then a second pass assigns the ids.
	 */
	@Override
	public void resolveForeignKeys(List<PersonRole> entities) throws DatabaseException, ParseException
	{
		// The LinkedHashMap keeps insertion order, so the rules come out as label filter, OR,
		// label filter, OR. Example: labels "a" and "b" give Identifier = a OR Identifier = b, and
		// JpaDatabase.find ignores the trailing OR.
		Map<String, QueryRule> ontologyRules = new LinkedHashMap<String, QueryRule>();

		for (PersonRole object : entities)
		{
			if (object.getOntology_Id() == null && object.getOntology_Identifier() != null)
			{
				Object label = object.getOntology_Identifier();

				// Ontologies are matched on their Identifier field.
				QueryRule xrefFilter = new QueryRule("Identifier", QueryRule.Operator.EQUALS, label.toString());

				// Each distinct label is queried once; the OR rules combine the filters.
				if (!ontologyRules.containsKey(label))
				{
					ontologyRules.put("" + label, xrefFilter);
					ontologyRules.put("" + label + "_OR_", new QueryRule(QueryRule.Operator.OR));
				}
			}
		}

		// Keyed by Identifier. If two returned ontologies share an Identifier, the one later in
		// the result list overwrites the other.
		Map<String, Integer> ontology_Labels_to_IdMap = new TreeMap<String, Integer>();
		if (ontologyRules.size() > 0)
		{
			List<Ontology> ontologyList = null;
			try
			{
				// One query covers every distinct label; it runs only when at least one role needs
				// resolving.
				ontologyList = getDatabase().find(Ontology.class,
						ontologyRules.values().toArray(new QueryRule[ontologyRules.values().size()]));
			} catch (Exception e)
			{
				throw new DatabaseException(e);
			}
			for (Ontology xref : ontologyList)
			{
				String key = "";
				// A null Identifier is concatenated into the key as the text "null".
				key = key + xref.getIdentifier();
				ontology_Labels_to_IdMap.put(key, xref.getId());
			}
		}

		// Second pass in list order. Roles whose getOntology_Id is already set are left alone. A
		// label with no match throws, and roles earlier in the list keep the ids already assigned
		// to them.
		for (int i = 0; i < entities.size(); ++i)
		{
			PersonRole object = entities.get(i);

			if (object.getOntology_Id() == null)
			{
				String key = "";
				if (object.getOntology_Identifier() != null) key = key + object.getOntology_Identifier();

				// A non-empty label with no match fails the whole batch.
				if (!"".equals(key) && ontology_Labels_to_IdMap.get(key) == null)
					throw new DatabaseException("ontology_Identifier cannot be resolved: unknown xref='" + key + "'");
				// Also reached for roles without a label; the not-found check is skipped for them.
				object.setOntology_Id(ontology_Labels_to_IdMap.get(key));
			}
		}
	}

	/**
	 * Both the bare name and the table-qualified name are accepted, ignoring case. Unknown names
	 * return null.
	 */
	@Override
	public FieldType getFieldType(String fieldName)
	{
		// Each call returns a new FieldType, so callers compare with instanceof, not identity. The
		// qualified forms name each column's source table as in createFindSqlInclRules, with a
		// lower-case first letter.
		if ("id".equalsIgnoreCase(fieldName) || "personRole.id".equalsIgnoreCase(fieldName)) return new IntField();
		if ("identifier".equalsIgnoreCase(fieldName) || "characteristic.identifier".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("name".equalsIgnoreCase(fieldName) || "characteristic.name".equalsIgnoreCase(fieldName))
			return new StringField();
		// __Type is the only field reported as an EnumField.
		if ("__Type".equalsIgnoreCase(fieldName) || "characteristic.__Type".equalsIgnoreCase(fieldName))
			return new EnumField();
		if ("description".equalsIgnoreCase(fieldName) || "characteristic.description".equalsIgnoreCase(fieldName))
			return new TextField();
		if ("ontology".equalsIgnoreCase(fieldName) || "ontologyTerm.ontology".equalsIgnoreCase(fieldName))
			return new XrefField();
		if ("termAccession".equalsIgnoreCase(fieldName) || "ontologyTerm.termAccession".equalsIgnoreCase(fieldName))
			return new StringField();
		if ("definition".equalsIgnoreCase(fieldName) || "ontologyTerm.definition".equalsIgnoreCase(fieldName))
			return new TextField();

		return null;
	}

	/**
	 * PersonRole has no file fields, so there is nothing to prepare.
	 */
	@Override
	public void prepareFileAttachements(List<PersonRole> entities, File baseDir) throws IOException
	{

	}

	/**
	 * Returns false because no attachments are ever saved for PersonRole.
	 */
	@Override
	public boolean saveFileAttachements(List<PersonRole> entities, File baseDir) throws IOException
	{
		return false;
	}

}

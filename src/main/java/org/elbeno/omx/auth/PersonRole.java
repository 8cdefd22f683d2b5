/*
 * PersonRole is a persistent ontology term kept in its own table, with static finders that add
 * equality rules to a query and return the first match or null. Instances are filled from a Tuple
 * by set, which accepts several spellings of each column and lets table-prefixed keys override
 * plain ones. Fields are read back by name through get, which the copy constructor, getIdValue and
 * the field lists all depend on. getFields and the deprecated getFields(sep)/getValues pair
 * describe the columns for export, and equals and hashCode defer to the superclass.
 */
package org.elbeno.omx.auth;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.Query;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.omx.observ.target.Ontology;
import org.elbeno.omx.observ.target.OntologyTerm;
import org.elbeno.util.AbstractEntity;
import org.elbeno.util.tuple.Tuple;

/**
 * Mapped to the PersonRole table; JAXB reads and writes the fields directly rather than through
 * getters.
 */
@Entity
@Table(name = "PersonRole")
@XmlAccessorType(XmlAccessType.FIELD)
public class PersonRole extends OntologyTerm
{
	private static final long serialVersionUID = 1L;

	/** Query */
	public static Query<? extends PersonRole> query(Database db)
	{
		return db.query(PersonRole.class);
	}

	/** Query */
	public static List<? extends PersonRole> find(Database db, QueryRule ...rules) throws DatabaseException
	{
		// The rules are passed through unchanged, so calling with no rules lists every PersonRole.
		return db.find(PersonRole.class, rules);
	}

	/** Find by autoid */
	public static PersonRole findById(Database db, Integer id) throws DatabaseException
	{
		// Only the "id" rule is added; if several rows match, the first in query order is
		// returned.
		Query<PersonRole> q = db.query(PersonRole.class);
		q.eq("id", id);
		List<PersonRole> result = q.find();
		// An empty result gives null rather than an exception, so callers must check for null
		// before using the result.
		if (result.size() > 0)
		{
			return result.get(0);
		}
		else
		{
			return null;
		}
	}

	/** Find by identifier */
	public static PersonRole findByIdentifier(Database db, String identifier) throws DatabaseException
	{
		Query<PersonRole> q = db.query(PersonRole.class);
		// The column key is written "Identifier" here, while get expects lowercase names, since
		// get lowercases its argument first.
		q.eq("Identifier", identifier);
		List<PersonRole> result = q.find();
		if (result.size() > 0)
		{
			return result.get(0);
		}
		else
		{
			return null;
		}
	}

	public static final String ID = "id";

	/** Find by ontology and term accession */
	public static PersonRole findByOntologyTermAccession(Database db, Integer ontology, String termAccession) throws DatabaseException
	{
		Query<PersonRole> q = db.query(PersonRole.class);
		q.eq("ontology", ontology);
		// Both rules are added to the same query, so the ontology id and the accession are matched
		// together.
		q.eq("termAccession", termAccession);
		List<PersonRole> result = q.find();
		if (result.size() > 0)
		{
			return result.get(0);
		}
		else
		{
			return null;
		}
	}

	/** Constructor */
	public PersonRole()
	{
		super();
		// __Type becomes the runtime simple class name, for example "PersonRole", so a newly built
		// object already passes the __Type check in validate.
		this.set__Type(this.getClass().getSimpleName());
	}

	/** copy constructor */
	public PersonRole(PersonRole copyMe) throws Exception
	{
		// Each name from getFields (including "id") is read from copyMe through get and written
		// through set. Because get lowercases names, mixed-case entries such as
		// "ontology_Identifier" still resolve.
		for (String f : this.getFields())
		{
			this.set(f, copyMe.get(f));
		}
	}

	/** Get field */
	@Override
	public Object get(String name)
	{
		// Lowercasing makes lookups case-insensitive. An unknown name returns null, which cannot
		// be told apart from a field whose value is null.
		name = name.toLowerCase();

		if (name.equals("id")) return getId();
		if (name.equals("identifier")) return getIdentifier();
		if (name.equals("name")) return getName();
		if (name.equals("__type")) return get__Type();
		if (name.equals("__type_label")) return get__TypeLabel();
		if (name.equals("description")) return getDescription();
		// "ontology" yields the referenced Ontology object, while "ontology_id" and
		// "ontology_identifier" yield its key and label.
		if (name.equals("ontology")) return getOntology();
		if (name.equals("ontology_id")) return getOntology_Id();
		if (name.equals("ontology_identifier")) return getOntology_Identifier();
		if (name.equals("termaccession")) return getTermAccession();
		if (name.equals("definition")) return getDefinition();

		return null;
	}

	/** constraint check. @throws DatabaseException if fails */
	public void validate() throws DatabaseException
	{
		// The checks run in order, so only the first missing required field is reported;
		// description, ontology, termAccession and definition may be null.
		if (getId() == null) throw new DatabaseException("required field id is null");
		if (getIdentifier() == null) throw new DatabaseException("required field identifier is null");
		if (getName() == null) throw new DatabaseException("required field name is null");
		if (get__Type() == null) throw new DatabaseException("required field __Type is null");
	}

	/** Set field values using a tuple */
	public void set(Tuple tuple, boolean strict) throws Exception
	{
		// Each field follows the same pattern: the plain key, then an alternate spelling, and in
		// strict mode a null is written when neither is present. Non-strict mode leaves the
		// current value untouched.
		if (tuple.getInt("id") != null)
			setId(tuple.getInt("id"));
		else if (tuple.getInt("id") != null)
			setId(tuple.getInt("id"));
		else if (strict) setId(tuple.getInt("id"));
		// Prefixed keys are checked after the plain ones and overwrite them. For example, {id: 3,
		// personrole_id: 7} leaves id at 7.
		if (tuple.getInt("personrole_id") != null) setId(tuple
				.getInt("personrole_id"));
		else if (tuple.getInt("PersonRole_id") != null) setId(tuple
				.getInt("PersonRole_id"));

		// The lowercase "identifier" wins over "Identifier" when both are present.
		if (tuple.getString("identifier") != null)
			setIdentifier(tuple.getString("identifier"));
		else if (tuple.getString("Identifier") != null) setIdentifier(tuple.getString("Identifier"));
		else if (strict) setIdentifier(tuple.getString("identifier"));
		if (tuple.getString("personrole_identifier") != null) setIdentifier(tuple
				.getString("personrole_identifier"));
		else if (tuple.getString("PersonRole_Identifier") != null) setIdentifier(tuple
				.getString("PersonRole_Identifier"));

		if (tuple.getString("name") != null)
			setName(tuple.getString("name"));
		else if (tuple.getString("Name") != null) setName(tuple.getString("Name"));
		else if (strict) setName(tuple.getString("name"));
		if (tuple.getString("personrole_name") != null) setName(tuple
				.getString("personrole_name"));
		else if (tuple.getString("PersonRole_Name") != null) setName(tuple
				.getString("PersonRole_Name"));

		if (tuple.getString("__type") != null)
			set__Type(tuple.getString("__type"));
		else if (tuple.getString("__Type") != null) set__Type(tuple.getString("__Type"));
		else if (strict) set__Type(tuple.getString("__type"));
		if (tuple.getString("personrole___type") != null) set__Type(tuple
				.getString("personrole___type"));
		else if (tuple.getString("PersonRole___Type") != null) set__Type(tuple
				.getString("PersonRole___Type"));

		if (tuple.getString("description") != null)
			setDescription(tuple.getString("description"));
		else if (tuple.getString("description") != null)
			setDescription(tuple.getString("description"));
		else if (strict)
			setDescription(tuple.getString("description"));
		if (tuple.getString("personrole_description") != null) setDescription(tuple
				.getString("personrole_description"));
		else if (tuple.getString("PersonRole_description") != null) setDescription(tuple
				.getString("PersonRole_description"));

		// The integer is passed to the setOntology overload that takes an Integer, not an Ontology
		// object.
		if (tuple.getInt("ontology_id") != null)
			setOntology(tuple.getInt("ontology_id"));
		else if (tuple.getInt("ontology_id") != null)
			setOntology(tuple.getInt("ontology_id"));
		else if (strict) setOntology(tuple.getInt("ontology_id"));
		if (tuple.getInt("PersonRole_ontology_id") != null) setOntology(tuple.getInt("PersonRole_ontology_id"));
		else if (tuple.getInt("personrole_ontology_id") != null) setOntology(tuple.getInt("personrole_ontology_id"));
		// "ontology" is read after "ontology_id", so it overrides it. A value that AbstractEntity
		// recognises as an object representation is parsed into a full Ontology; any other value
		// is taken as the ontology id.
		if (tuple.get("ontology") != null)
		{
			if (AbstractEntity.isObjectRepresentation(tuple.get("ontology").toString()))
			{
				Ontology instance = (Ontology) AbstractEntity.setValuesFromString(tuple.getString("ontology"),
						Ontology.class);
				this.setOntology(instance);
			}
			else
				setOntology_Id(tuple.getInt("ontology"));
		}
		else if (tuple.get("ontology") != null)
		{
			if (AbstractEntity.isObjectRepresentation(tuple.get("ontology").toString()))
			{
				Ontology instance = (Ontology) AbstractEntity.setValuesFromString(tuple.getString("ontology"),
						Ontology.class);
				this.setOntology(instance);
			}
			else
				setOntology_Id(tuple.getInt("ontology"));
		}
		// A prefixed "PersonRole_ontology" is always treated as an id, never parsed as an object.
		if (tuple.get("PersonRole_ontology") != null) setOntology_Id(tuple.getInt("PersonRole_ontology"));
		else if (tuple.get("personrole_ontology") != null) setOntology_Id(tuple
				.getInt("personrole_ontology"));
		// The value under these dotted keys must already be an Ontology instance; anything else
		// makes the cast throw ClassCastException.
		if (tuple.get("PersonRole.ontology") != null) setOntology((Ontology) tuple.get("PersonRole.ontology"));
		else if (tuple.get("personrole.ontology") != null) setOntology((Ontology) tuple.get("personrole.ontology"));

		// Presence is tested with get rather than getString, so any non-null value counts before
		// it is read as a string.
		if (tuple.get("ontology_Identifier") != null)
			setOntology_Identifier(tuple.getString("ontology_Identifier"));
		else if (tuple.get("ontology_identifier") != null)
			setOntology_Identifier(tuple.getString("ontology_identifier"));
		else if (strict)
			setOntology_Identifier(tuple.getString("ontology_Identifier"));
		if (tuple.get("PersonRole_ontology_Identifier") != null) setOntology_Identifier(tuple
				.getString("PersonRole_ontology_Identifier"));
		else if (tuple.get("personrole_ontology_identifier") != null) setOntology_Identifier(tuple
				.getString("personrole_ontology_identifier"));

		// The lowercase "termaccession" is preferred; the camel-case "termAccession" is used only
		// when the lowercase key is absent.
		if (tuple.getString("termaccession") != null) setTermAccession(tuple.getString("termaccession"));
		else if (tuple.getString("termAccession") != null) setTermAccession(tuple.getString("termAccession"));
		else if (strict)
			setTermAccession(tuple.getString("termaccession"));
		if (tuple.getString("personrole_termaccession") != null) setTermAccession(tuple
				.getString("personrole_termaccession"));
		else if (tuple.getString("PersonRole_termAccession") != null) setTermAccession(tuple
				.getString("PersonRole_termAccession"));

		if (tuple.getString("definition") != null)
			setDefinition(tuple.getString("definition"));
		else if (tuple.getString("definition") != null) setDefinition(tuple.getString("definition"));
		else if (strict) setDefinition(tuple.getString("definition"));
		// As with the other fields, a prefixed definition replaces whatever the plain key set.
		if (tuple.getString("personrole_definition") != null) setDefinition(tuple
				.getString("personrole_definition"));
		else if (tuple.getString("PersonRole_definition") != null) setDefinition(tuple
				.getString("PersonRole_definition"));

	}

	@Override
	/** Return string representation for debugging  */
	public String toString()
	{
		// Non-verbose output lists every field, so a debug string shows unset values as the text
		// null.
		return toString(false);
	}

	public String toString(boolean verbose)
	{
		// Yields text such as PersonRole(id='3' identifier='chair' ... definition='null'); with
		// the closing parenthesis and a semicolon.
		String result = "PersonRole(";
		result = result + "id='" + this.getId() + "' ";
		result = result + "identifier='" + this.getIdentifier() + "' ";
		result = result + "name='" + this.getName() + "' ";
		result = result + "__Type='" + this.get__Type() + "' ";
		result = result + "description='" + this.getDescription() + "' ";
		result = result + " ontology_id='" + this.getOntology_Id() + "' ";
		result = result + " ontology_identifier='" + this.getOntology_Identifier() + "' ";
		result = result + "termAccession='" + this.getTermAccession() + "' ";
		result = result + "definition='" + this.getDefinition() + "'";
		result = result + ");";
		return result;
	}

	/**
	 * With skipAutoIds false this gives 9 names; with true it omits "id", giving 8.
	 */
	public Vector<String> getFields(boolean skipAutoIds)
	{
		Vector<String> fields = new Vector<String>();
		if (!skipAutoIds) fields.add("id");
		fields.add("Identifier");
		fields.add("Name");
		fields.add("__Type");
		fields.add("description");
		fields.add("ontology_id");
		fields.add("ontology_Identifier");
		fields.add("termAccession");
		fields.add("definition");
		return fields;
	}

	public Vector<String> getFields()
	{
		return getFields(false);
	}

	public String getIdField()
	{
		return "id";
	}

	/**
	 * Only Identifier is offered as the display label for this entity.
	 */
	public List<String> getLabelFields()
	{
		List<String> result = new ArrayList<String>();
		result.add("Identifier");
		return result;
	}

	@Deprecated
	public String getFields(String sep)
	{
		// These 8 names are in the same order as the columns written by getValues, so the two can
		// be joined with one separator to form a header and a row.
		return "id" + sep + "identifier" + sep + "name" + sep + "__Type" + sep + "description" + sep + "ontology"
				+ sep + "termAccession" + sep + "definition";
	}

	/**
	 * The id is read through get, so it follows whatever getIdField names.
	 */
	public Object getIdValue()
	{
		return get(getIdField());
	}

	public String getXrefIdFieldName(String fieldName)
	{
		// The ontology column refers to the "id" field of Ontology; any other field name returns
		// null as not being a reference.
		if (fieldName.equalsIgnoreCase("ontology")) return "id";
		return null;
	}

	@Deprecated
	public String getValues(String sep)
	{
		// Each of the 8 values becomes "" when null and has line breaks, tabs and the separator
		// replaced by spaces, so a row always splits back into exactly 8 columns.
		StringWriter out = new StringWriter();
		Object valueO;
		String valueS;

		valueO = getId();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		// "\r\n" is replaced before the lone "\r" and "\n", so a Windows line break becomes one
		// space rather than two.
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		// The separator is replaced literally, so "|" or "." inside a value becomes a space too.
		// With sep "," the name "a,b\nc" is written as "a b c".
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		valueO = getIdentifier();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		valueO = getName();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		valueO = get__Type();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		valueO = getDescription();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		// A loaded Ontology is written using its own toString; otherwise the column falls back to
		// the bare ontology id.
		valueO = getOntology() != null ? getOntology() : getOntology_Id();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		valueO = getTermAccession();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		out.write(valueS + sep);

		valueO = getDefinition();
		if (valueO != null)
		{
			valueS = valueO.toString();
		}
		else
		{
			valueS = "";
		}
		valueS = valueS.replaceAll("\r\n", " ").replaceAll("\n", " ").replaceAll("\r", " ");
		valueS = valueS.replaceAll("\t", " ").replace(sep, " ");
		// The last column has no trailing separator, giving 7 separators for 8 values.
		out.write(valueS);

		return out.toString();
	}

	@Override
	public PersonRole create(Tuple tuple) throws Exception
	{
		// A fresh instance is filled from the tuple, so the receiver is left unchanged; the
		// receiver only selects the type.
		PersonRole e = new PersonRole();
		e.set(tuple);
		return e;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		// Field equality is left to the superclass. The later class check means a PersonRole never
		// equals an instance of a different class, even one with the same field values.
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		// Any two PersonRoles that are equal here are also equal under super.equals, so reusing
		// the superclass hash keeps the pair consistent whenever the superclass's own pair is.
		return super.hashCode();
	}

}

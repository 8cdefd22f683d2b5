/*
 * Holds the shared observation fields and gives them name-based access for AbstractEntity. get
 * reads a field by a case-insensitive name, and set copies fields out of a Tuple. toString writes
 * the Name(field='value' ...) form, which AbstractEntity.setValuesFromString reads back through
 * set. equals and hashCode depend on the Identifier alone, not on the database id.
 */
package org.elbeno.omx.observ;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.elbeno.util.AbstractEntity;
import org.elbeno.util.tuple.Tuple;

/**
 * Root of the observation entities; its subclasses keep their own fields in tables of their own.
 */
@Entity
@Table(name = "Characteristic")
@Inheritance(strategy = InheritanceType.JOINED)
public class Characteristic extends AbstractEntity
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Integer id;

	private String Identifier;

	private String Name;

	/**
	 * The constructor sets this to the runtime class's simple name, so new Ontology() gives
	 * "Ontology". A tuple holding __type or __Type replaces it, and a strict set without either
	 * key clears it.
	 */
	private String __Type;

	private String description;

	/** Constructor */
	public Characteristic()
	{
		// Records the runtime class's simple name.
		set__Type(getClass().getSimpleName());
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getIdentifier()
	{
		return Identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.Identifier = identifier;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		this.Name = name;
	}

	public String get__Type()
	{
		return __Type;
	}

	public void set__Type(String type)
	{
		this.__Type = type;
	}

	/** The label of the __Type value is the value itself */
	public String get__TypeLabel()
	{
		return __Type;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getIdField()
	{
		return "id";
	}

	public Object getIdValue()
	{
		return getId();
	}

	/** Get field, ignoring case; an unknown name gives null */
	@Override
	public Object get(String name)
	{
		// A null name throws NullPointerException here. Lower-casing lets "NAME" and "name" both
		// reach getName.
		name = name.toLowerCase();
		if (name.equals("id")) return getId();
		if (name.equals("identifier")) return getIdentifier();
		if (name.equals("name")) return getName();
		if (name.equals("__type")) return get__Type();
		if (name.equals("__type_label")) return get__TypeLabel();
		if (name.equals("description")) return getDescription();
		return null;
	}

	/** Set field values using a tuple: the lower-case key, then the capitalised one */
	@Override
	public void set(Tuple tuple, boolean strict) throws Exception
	{
		// id is looked up only in lower case. getInt parses text, so "12" gives 12 and non-numeric
		// text throws NumberFormatException.
		if (tuple.getInt("id") != null) setId(tuple.getInt("id"));
		else if (strict) setId(null);
		// The lower-case key wins when both keys are present. With strict false, a missing key
		// leaves the field as it was.
		if (tuple.getString("identifier") != null) setIdentifier(tuple.getString("identifier"));
		else if (tuple.getString("Identifier") != null) setIdentifier(tuple.getString("Identifier"));
		else if (strict) setIdentifier(null);
		if (tuple.getString("name") != null) setName(tuple.getString("name"));
		else if (tuple.getString("Name") != null) setName(tuple.getString("Name"));
		else if (strict) setName(null);
		if (tuple.getString("__type") != null) set__Type(tuple.getString("__type"));
		else if (tuple.getString("__Type") != null) set__Type(tuple.getString("__Type"));
		else if (strict) set__Type(null);
		if (tuple.getString("description") != null) setDescription(tuple.getString("description"));
		else if (tuple.getString("Description") != null) setDescription(tuple.getString("Description"));
		else if (strict) setDescription(null);
	}

	@Override
	public String toString()
	{
		// Null fields are written as 'null', which setValuesFromString skips, so after a round
		// trip they stay unset.
		return getClass().getSimpleName() + "(id='" + getId() + "' identifier='" + getIdentifier() + "' name='"
				+ getName() + "' __Type='" + get__Type() + "' description='" + getDescription() + "');";
	}

	/** Equal when the Identifier is */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof Characteristic)) return false;
		// Two objects whose Identifiers are both null are equal. Objects of different subclasses
		// that share an Identifier are also equal, whatever their ids.
		return Objects.equals(getIdentifier(), ((Characteristic) obj).getIdentifier());
	}

	@Override
	public int hashCode()
	{
		// This and equals both depend on the changeable Identifier, so keep it fixed while the
		// object is held in a hash set or map. A null Identifier hashes to 0.
		return Objects.hashCode(getIdentifier());
	}
}

/*
 * JPA entity for a role with a generated id, an Identifier, a Name and a __Type string. JOINED
 * inheritance keeps these columns in the ElbenoRole table for every role, while a subclass such as
 * ElbenoGroup adds a row in its own table under the same id.
 */
package org.elbeno.omx.auth;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * A role; a group is a role too, and keeps only its id in a table of its own.
 */
@Entity
@Table(name = "ElbenoRole")
@Inheritance(strategy = InheritanceType.JOINED)
public class ElbenoRole implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Integer id;

	private String Identifier;

	private String Name;

	/**
	 * Set by the constructor, but set__Type can overwrite it, so a stored value need not match the
	 * runtime class.
	 */
	private String __Type;

	/** Constructor */
	public ElbenoRole()
	{
		// Records the runtime class's simple name, so a group stores "ElbenoGroup".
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

	/**
	 * Mappers read the key through getIdField and getIdValue, and the mappers shown take a null
	 * value to mean the row is not stored yet.
	 */
	public String getIdField()
	{
		return "id";
	}

	public Object getIdValue()
	{
		return getId();
	}
}

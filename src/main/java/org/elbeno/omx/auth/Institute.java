/*
 * JPA entity with a generated id and a Name, and that Name is the label Person exposes as
 * Affiliation_Name. InstituteJpaMapper persists an Institute whose getIdValue is null and merges
 * one that already has an id.
 */
package org.elbeno.omx.auth;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An institute, which persons are affiliated with.
 */
@Entity
@Table(name = "Institute")
public class Institute implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Integer id;

	private String Name;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return Name;
	}

	public void setName(String name)
	{
		this.Name = name;
	}

	public String getIdField()
	{
		return "id";
	}

	public Object getIdValue()
	{
		return getId();
	}
}

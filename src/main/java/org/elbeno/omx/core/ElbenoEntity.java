/*
 * Stores one class name per row under a generated id, giving permissions a row to point at.
 * getIdField and getIdValue expose that id by name to mappers such as ElbenoEntityJpaMapper.
 */
package org.elbeno.omx.core;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An entity class, by its class name, on which permissions are given.
 */
@Entity
@Table(name = "ElbenoEntity")
public class ElbenoEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the entity is stored, and create in the mapper uses that null to choose persist
	 * over merge.
	 */
	@Id
	@GeneratedValue
	private Integer id;

	private String className;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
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

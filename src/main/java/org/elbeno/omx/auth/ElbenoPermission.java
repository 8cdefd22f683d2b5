/*
 * JPA entity that grants a permission string to a role on an ElbenoEntity. Each of its two
 * references comes in three forms: the mapped object, a @Transient id and a @Transient label. The
 * transient forms are never written to the database and matter only while no object is set,
 * because each id and label getter reads the object first. The label setters let a caller name a
 * reference before its id is known.
 */
package org.elbeno.omx.auth;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.elbeno.omx.core.ElbenoEntity;

/**
 * A permission that a role holds on an entity class. Each reference is held as an object, or,
 * when no object is set, as an id or a label (the role's Name, the entity's className).
 */
@Entity
@Table(name = "ElbenoPermission")
public class ElbenoPermission implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Integer id;

	private String Identifier;

	private String Name;

	@ManyToOne
	@JoinColumn(name = "role_")
	private ElbenoRole role_;

	/**
	 * Not persisted, so after a load it is null and getRole_Id answers through the loaded role_.
	 */
	@Transient
	private Integer role_Id;

	@Transient
	private String role_Name;

	@ManyToOne
	@JoinColumn(name = "entity")
	private ElbenoEntity entity;

	@Transient
	private Integer entity_Id;

	/**
	 * Label form of entity, compared with the className an ElbenoEntity carries, such as a fully
	 * qualified class name.
	 */
	@Transient
	private String entity_ClassName;

	private String permission;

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

	public ElbenoRole getRole()
	{
		return role_;
	}

	public void setRole(ElbenoRole role)
	{
		this.role_ = role;
	}

	/** The set object's id takes precedence */
	public Integer getRole_Id()
	{
		// Example: if role_ is set to a role not yet persisted, its generated id is still null, so
		// this returns null even after setRole_Id(5).
		return role_ != null ? role_.getId() : role_Id;
	}

	public void setRole_Id(Integer roleId)
	{
		this.role_Id = roleId;
	}

	/** The set object's Name takes precedence */
	public String getRole_Name()
	{
		return role_ != null ? role_.getName() : role_Name;
	}

	public void setRole_Name(String roleName)
	{
		this.role_Name = roleName;
	}

	public ElbenoEntity getEntity()
	{
		return entity;
	}

	public void setEntity(ElbenoEntity entity)
	{
		this.entity = entity;
	}

	/** The set object's id takes precedence */
	public Integer getEntity_Id()
	{
		return entity != null ? entity.getId() : entity_Id;
	}

	public void setEntity_Id(Integer entityId)
	{
		this.entity_Id = entityId;
	}

	/** The set object's className takes precedence */
	public String getEntity_ClassName()
	{
		// With entity set, a className passed to setEntity_ClassName is ignored by this getter.
		return entity != null ? entity.getClassName() : entity_ClassName;
	}

	public void setEntity_ClassName(String entityClassName)
	{
		this.entity_ClassName = entityClassName;
	}

	public String getPermission()
	{
		return permission;
	}

	public void setPermission(String permission)
	{
		this.permission = permission;
	}

	/**
	 * getIdField and getIdValue give mappers one way to read the key; the mappers shown treat a
	 * null getIdValue as not yet stored.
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

/*
 * JPA entity that joins one ElbenoGroup to one ElbenoRole. Both references follow the same
 * pattern: a mapped object plus an id field and a Name field that are @Transient and never stored.
 * Each id and Name getter reads through the object when one is set and falls back to the transient
 * value otherwise. Example.main builds links with only setGroup_Name and setRole_Name, then relies
 * on the link mapper's resolveForeignKeys to fill the ids.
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

/**
 * Links a role to a group. Each reference is held as an object, or, when no object is set, as
 * an id or a Name label.
 */
@Entity
@Table(name = "ElbenoRoleGroupLink")
public class ElbenoRoleGroupLink implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Integer id;

	private String Identifier;

	private String Name;

	/**
	 * Typed ElbenoGroup, so only a group can fill this side, while role_ accepts any ElbenoRole,
	 * groups included.
	 */
	@ManyToOne
	@JoinColumn(name = "group_")
	private ElbenoGroup group_;

	/**
	 * Not stored; after a load it stays null and getGroup_Id answers from the loaded group_.
	 */
	@Transient
	private Integer group_Id;

	@Transient
	private String group_Name;

	@ManyToOne
	@JoinColumn(name = "role_")
	private ElbenoRole role_;

	@Transient
	private Integer role_Id;

	@Transient
	private String role_Name;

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

	public ElbenoGroup getGroup()
	{
		return group_;
	}

	public void setGroup(ElbenoGroup group)
	{
		this.group_ = group;
	}

	/** The set object's id takes precedence */
	public Integer getGroup_Id()
	{
		// Example: with no group object and setGroup_Id(7), this returns 7. Once setGroup is
		// called, the group's own id is returned, even while that id is still null.
		return group_ != null ? group_.getId() : group_Id;
	}

	public void setGroup_Id(Integer groupId)
	{
		this.group_Id = groupId;
	}

	/** The set object's Name takes precedence */
	public String getGroup_Name()
	{
		return group_ != null ? group_.getName() : group_Name;
	}

	public void setGroup_Name(String groupName)
	{
		this.group_Name = groupName;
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
		return role_ != null ? role_.getId() : role_Id;
	}

	public void setRole_Id(Integer roleId)
	{
		this.role_Id = roleId;
	}

	/** The set object's Name takes precedence */
	public String getRole_Name()
	{
		// A role object set here hides any label passed to setRole_Name.
		return role_ != null ? role_.getName() : role_Name;
	}

	public void setRole_Name(String roleName)
	{
		this.role_Name = roleName;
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

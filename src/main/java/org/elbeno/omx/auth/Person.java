/*
 * JPA entity for a person's contact details and name parts, with two many-to-one references stored
 * in the columns Affiliation and Roles. Further state, such as the Identifier that Example.main
 * sets, comes from Characteristic. Each reference pairs the mapped object with @Transient id and
 * label fields that are never written to the database. Those getters prefer the object, so the
 * transient values count only while the object is null. Example.main sets both Affiliation and
 * Roles as objects before passing persons to PersonJpaMapper.executeAdd.
 */
package org.elbeno.omx.auth;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.elbeno.omx.observ.Characteristic;

/**
 * A person, with an affiliation (an Institute) and a role (a PersonRole). Each reference is held
 * as an object, or, when no object is set, as an id or a label (the institute's Name, the role's
 * Identifier).
 */
@Entity
@Table(name = "Person")
public class Person extends Characteristic
{
	private static final long serialVersionUID = 1L;

	private String Address;

	private String Phone;

	private String Email;

	private String Fax;

	private String tollFreePhone;

	private String City;

	private String Country;

	private String FirstName;

	private String MidInitials;

	private String LastName;

	private String Title;

	private String Department;

	/**
	 * Many persons may point at one Institute; Example.main gives both of its persons the same
	 * lab.
	 */
	@ManyToOne
	@JoinColumn(name = "Affiliation")
	private Institute Affiliation;

	/**
	 * Transient, so it is null after a load, and getAffiliation_Id then answers through the loaded
	 * Affiliation.
	 */
	@Transient
	private Integer Affiliation_Id;

	/**
	 * The label for an institute is its Name, unlike Roles, whose label is its Identifier.
	 */
	@Transient
	private String Affiliation_Name;

	/**
	 * Despite the plural name this holds a single PersonRole, and many persons can share it.
	 */
	@ManyToOne
	@JoinColumn(name = "Roles")
	private PersonRole Roles;

	@Transient
	private Integer Roles_Id;

	@Transient
	private String Roles_Identifier;

	public String getAddress()
	{
		return Address;
	}

	public void setAddress(String address)
	{
		this.Address = address;
	}

	public String getPhone()
	{
		return Phone;
	}

	public void setPhone(String phone)
	{
		this.Phone = phone;
	}

	public String getEmail()
	{
		return Email;
	}

	public void setEmail(String email)
	{
		this.Email = email;
	}

	public String getFax()
	{
		return Fax;
	}

	public void setFax(String fax)
	{
		this.Fax = fax;
	}

	public String getTollFreePhone()
	{
		return tollFreePhone;
	}

	public void setTollFreePhone(String tollFreePhone)
	{
		this.tollFreePhone = tollFreePhone;
	}

	public String getCity()
	{
		return City;
	}

	public void setCity(String city)
	{
		this.City = city;
	}

	public String getCountry()
	{
		return Country;
	}

	public void setCountry(String country)
	{
		this.Country = country;
	}

	public String getFirstName()
	{
		return FirstName;
	}

	public void setFirstName(String firstName)
	{
		this.FirstName = firstName;
	}

	public String getMidInitials()
	{
		return MidInitials;
	}

	public void setMidInitials(String midInitials)
	{
		this.MidInitials = midInitials;
	}

	public String getLastName()
	{
		return LastName;
	}

	public void setLastName(String lastName)
	{
		this.LastName = lastName;
	}

	public String getTitle()
	{
		return Title;
	}

	public void setTitle(String title)
	{
		this.Title = title;
	}

	public String getDepartment()
	{
		return Department;
	}

	public void setDepartment(String department)
	{
		this.Department = department;
	}

	public Institute getAffiliation()
	{
		return Affiliation;
	}

	public void setAffiliation(Institute affiliation)
	{
		this.Affiliation = affiliation;
	}

	/** The set object's id takes precedence */
	public Integer getAffiliation_Id()
	{
		// Returns null for a set but unsaved institute, because its generated id stays null until
		// JPA assigns it.
		return Affiliation != null ? Affiliation.getId() : Affiliation_Id;
	}

	public void setAffiliation_Id(Integer affiliationId)
	{
		this.Affiliation_Id = affiliationId;
	}

	/** The set object's Name takes precedence */
	public String getAffiliation_Name()
	{
		// Example: with setAffiliation_Name("Lab") and no object this returns "Lab"; after
		// setAffiliation(lab) it returns lab.getName().
		return Affiliation != null ? Affiliation.getName() : Affiliation_Name;
	}

	public void setAffiliation_Name(String affiliationName)
	{
		this.Affiliation_Name = affiliationName;
	}

	public PersonRole getRoles()
	{
		return Roles;
	}

	public void setRoles(PersonRole roles)
	{
		this.Roles = roles;
	}

	/** The set object's id takes precedence */
	public Integer getRoles_Id()
	{
		// As with Affiliation, a role object set here hides any id given to setRoles_Id.
		return Roles != null ? Roles.getId() : Roles_Id;
	}

	public void setRoles_Id(Integer rolesId)
	{
		this.Roles_Id = rolesId;
	}

	/** The set object's Identifier takes precedence */
	public String getRoles_Identifier()
	{
		// Example: a person given setRoles_Identifier("chair") and no role object returns "chair";
		// after setRoles(chair) it returns chair.getIdentifier().
		return Roles != null ? Roles.getIdentifier() : Roles_Identifier;
	}

	public void setRoles_Identifier(String rolesIdentifier)
	{
		this.Roles_Identifier = rolesIdentifier;
	}
}

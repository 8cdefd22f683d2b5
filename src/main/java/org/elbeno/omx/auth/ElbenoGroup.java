/*
 * Adds no state to ElbenoRole; the inherited constructor sets its __Type to ElbenoGroup.
 */
package org.elbeno.omx.auth;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A group of roles.
 */
@Entity
@Table(name = "ElbenoGroup")
public class ElbenoGroup extends ElbenoRole
{
	private static final long serialVersionUID = 1L;
}

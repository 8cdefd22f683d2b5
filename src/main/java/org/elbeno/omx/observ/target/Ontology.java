/*
 * Adds no fields to Characteristic, so under the JOINED strategy its Ontology row holds only the
 * key, and __Type is "Ontology" on construction.
 */
package org.elbeno.omx.observ.target;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.elbeno.omx.observ.Characteristic;

/**
 * An ontology, which the ontology terms refer to.
 */
@Entity
@Table(name = "Ontology")
public class Ontology extends Characteristic
{
	private static final long serialVersionUID = 1L;
}

/*
 * Extends Characteristic with an ontology reference, an accession and a definition. The reference
 * is either an Ontology object, stored in the ontology join column, or a bare id or Identifier
 * kept only in memory. The getters report the object's values whenever an object is set and fall
 * back to the bare values otherwise. Subclasses supply create to build a term from a Tuple.
 */
package org.elbeno.omx.observ.target;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.elbeno.omx.observ.Characteristic;
import org.elbeno.util.tuple.Tuple;

/**
 * A term of an ontology, with its accession in that ontology.
 */
@Entity
@Table(name = "OntologyTerm")
public abstract class OntologyTerm extends Characteristic
{
	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "ontology")
	private Ontology ontology;

	/** The ontology id when no Ontology object is set */
	@Transient
	private Integer ontology_Id;

	/** The ontology Identifier when no Ontology object is set */
	@Transient
	private String ontology_Identifier;

	private String termAccession;

	private String definition;

	/** A new term filled from the tuple */
	public abstract OntologyTerm create(Tuple tuple) throws Exception;

	public Ontology getOntology()
	{
		return ontology;
	}

	public void setOntology(Ontology ontology)
	{
		this.ontology = ontology;
	}

	/** Same as setOntology_Id */
	public void setOntology(Integer ontologyId)
	{
		// Leaves the ontology object untouched, so while an object is set the getters keep
		// reporting it instead of this id.
		setOntology_Id(ontologyId);
	}

	/** The set object's id takes precedence */
	public Integer getOntology_Id()
	{
		// With an Ontology of id 4 set and ontology_Id 9, this returns 4, and after
		// setOntology((Ontology) null) it returns 9.
		return ontology != null ? ontology.getId() : ontology_Id;
	}

	public void setOntology_Id(Integer ontologyId)
	{
		this.ontology_Id = ontologyId;
	}

	/** The set object's Identifier takes precedence */
	public String getOntology_Identifier()
	{
		return ontology != null ? ontology.getIdentifier() : ontology_Identifier;
	}

	public void setOntology_Identifier(String ontologyIdentifier)
	{
		this.ontology_Identifier = ontologyIdentifier;
	}

	public String getTermAccession()
	{
		return termAccession;
	}

	public void setTermAccession(String termAccession)
	{
		this.termAccession = termAccession;
	}

	public String getDefinition()
	{
		return definition;
	}

	public void setDefinition(String definition)
	{
		this.definition = definition;
	}
}

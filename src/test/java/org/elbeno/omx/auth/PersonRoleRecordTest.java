/*
 * Checks PersonRole as a plain record, with no database involved. The tests cover filling it from
 * a Tuple under differently spelt keys, strict versus lenient set, and reading and writing the
 * ontology reference. They also cover case-insensitive get, required-field validation, one-line
 * export of fields and values, and equality by identifier.
 */
package org.elbeno.omx.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.elbeno.framework.db.DatabaseException;
import org.elbeno.omx.observ.target.Ontology;
import org.elbeno.util.tuple.Tuple;
import org.junit.Test;

/** PersonRole's jobs beside storage; no database is needed */
public class PersonRoleRecordTest
{
	/**
	 * Names and values alternate; an odd count would fail with an index out of bounds on the
	 * missing value.
	 */
	private static Tuple tuple(Object... namesAndValues)
	{
		Tuple tuple = new Tuple();
		for (int i = 0; i < namesAndValues.length; i += 2)
			tuple.set((String) namesAndValues[i], namesAndValues[i + 1]);
		return tuple;
	}

	private static PersonRole chair() throws Exception
	{
		// Both name and PersonRole_Name are given, and the tests expect the prefixed value Head.
		// The id arrives as a string and the ontology as a bare number.
		return new PersonRole().create(tuple("id", "5", "Identifier", "chair", "name", "Chair", "PersonRole_Name",
				"Head", "termAccession", "T:1", "ontology", 7, "ontology_Identifier", "roles"));
	}

	@Test
	public void createTakesPlainCapitalisedAndPrefixedKeys() throws Exception
	{
		PersonRole role = chair();
		assertEquals(Integer.valueOf(5), role.getId());
		assertEquals("chair", role.getIdentifier());
		assertEquals("Head", role.getName());
		assertEquals("T:1", role.getTermAccession());
		// A plain number under ontology sets the ontology id, and ontology_Identifier sets its
		// label.
		assertEquals(Integer.valueOf(7), role.getOntology_Id());
		assertEquals("roles", role.getOntology_Identifier());
		assertEquals("PersonRole", role.get__Type());
	}

	@Test
	public void strictSetClearsTheFieldsTheTupleLacks() throws Exception
	{
		PersonRole role = chair();
		// Lenient set keeps the fields the tuple lacks, so name stays Head.
		role.set(tuple("identifier", "head"), false);
		assertEquals("Head", role.getName());
		// Strict set nulls every field that is absent from the tuple.
		role.set(tuple("identifier", "head"), true);
		assertEquals("head", role.getIdentifier());
		assertNull(role.getName());
		assertNull(role.getTermAccession());
	}

	@Test
	public void ontologyIsReadFromItsRepresentationOrAnObject() throws Exception
	{
		Ontology ontology = new Ontology();
		ontology.setId(3);
		ontology.setIdentifier("roles");
		PersonRole role = new PersonRole();
		// The string form of an ontology is parsed back into a reference that holds only the id
		// and identifier, so its name is null.
		role.set(tuple("ontology", ontology.toString()));
		assertEquals(Integer.valueOf(3), role.getOntology().getId());
		assertEquals("roles", role.getOntology().getIdentifier());
		assertNull(role.getOntology().getName());

		// A dotted, type-qualified key carrying an object stores that very instance.
		role.set(tuple("PersonRole.ontology", ontology));
		assertSame(ontology, role.getOntology());

		PersonRole other = new PersonRole();
		// Whatever get returns for ontology is accepted by set, so references can be copied
		// between records.
		other.set("ontology", role.get("ontology"));
		assertEquals("roles", other.getOntology().getIdentifier());
	}

	@Test
	public void getIgnoresCaseAndTheCopyEqualsTheOriginal() throws Exception
	{
		PersonRole role = chair();
		assertEquals("chair", role.get("IDENTIFIER"));
		assertEquals(Integer.valueOf(7), role.get("Ontology_Id"));
		// Unknown field names read as null rather than throwing.
		assertNull(role.get("colour"));

		PersonRole copy = new PersonRole(role);
		assertEquals(role, copy);
		assertEquals(role.toString(), copy.toString());
	}

	@Test
	public void validateNamesTheFirstMissingRequiredField() throws Exception
	{
		PersonRole role = new PersonRole();
		role.setName("Chair");
		// __Type has a default, so it is cleared here to make it one of the missing fields.
		role.set__Type(null);
		String[] expected = { "id", "identifier", "__Type" };
		// validate stops at the first null required field, in the order id, identifier, __Type.
		// Each pass fills the reported field with "1" so the next one is reported, and the last
		// call passes.
		for (String field : expected)
		{
			try
			{
				role.validate();
				fail();
			}
			catch (DatabaseException e)
			{
				assertEquals("required field " + field + " is null", e.getMessage());
			}
			role.set(field, "1");
		}
		role.validate();
	}

	@Test
	public void valuesAreOneLineForAnySeparator() throws Exception
	{
		PersonRole role = new PersonRole();
		role.set(tuple("id", 1, "identifier", "a|b", "name", "x\ny.z", "termaccession", "t\t1"));
		// getFields lists every field in a fixed order, whatever the tuple held.
		assertEquals("id|identifier|name|__Type|description|ontology|termAccession|definition", role.getFields("|"));
		// Each value has the separator, newlines and tabs turned into spaces: with | as separator,
		// a|b becomes a b while y.z stays, and nulls print empty.
		assertEquals("1|a b|x y.z|PersonRole|||t 1|", role.getValues("|"));
		// With . as separator the effect reverses: a|b stays, y.z becomes y z, and the empty
		// fields show as runs of dots.
		assertEquals("1.a|b.x y z.PersonRole...t 1.", role.getValues("."));
		role.setOntology_Id(7);
		// The ontology column shows the ontology id once it is set.
		assertEquals("1|a b|x y.z|PersonRole||7|t 1|", role.getValues("|"));
	}

	@Test
	public void rolesWithTheSameIdentifierAreEqual() throws Exception
	{
		PersonRole other = new PersonRole();
		other.setIdentifier("chair");
		// Equality and hash code depend on identifier alone, so differing names and ids do not
		// matter.
		assertEquals(chair(), other);
		assertEquals(chair().hashCode(), other.hashCode());

		Ontology ontology = new Ontology();
		ontology.setIdentifier("chair");
		// An object of another class with the same identifier is not equal.
		assertFalse(other.equals(ontology));
		assertFalse(other.equals("chair"));
	}
}

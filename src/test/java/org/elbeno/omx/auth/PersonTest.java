/*
 * Stores Person with PersonJpaMapper and checks that its references to an Institute and a
 * PersonRole are created, filled in or resolved. storePersons adds two persons that share one
 * unsaved institute and one unsaved role with no ontology. The other tests build on that state and
 * then update, remove, resolve labels or filter by the institute's name.
 */
package org.elbeno.omx.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.QueryRule.Operator;
import org.elbeno.omx.auth.db.PersonJpaMapper;
import org.junit.Test;

public class PersonTest extends DatabaseTestCase
{
	private Institute institute = new Institute();
	/**
	 * The role is taken from PersonRoleTest with no ontology.
	 */
	private PersonRole chair = PersonRoleTest.personRole("chair", null);

	private static Person person(String identifier, String city)
	{
		Person person = new Person();
		person.setIdentifier(identifier);
		person.setName(identifier);
		person.setCity(city);
		return person;
	}

	/** Stores two persons of one institute, with its references not yet saved */
	private List<Person> storePersons() throws DatabaseException
	{
		institute.setName("Lab");
		List<Person> persons = Arrays.asList(person("ann", "Rome"), person("bob", "Oslo"));
		for (Person person : persons)
		{
			// Both persons point at the same unsaved objects, which get their ids during
			// executeAdd.
			person.setAffiliation(institute);
			person.setRoles(chair);
		}
		begin();
		assertEquals(2, new PersonJpaMapper(db).executeAdd(persons));
		commit();
		return persons;
	}

	@Test
	public void personsCreateTheirReferencesAndAreListed() throws Exception
	{
		storePersons();
		// Adding the persons stored the institute and the role as well.
		assertNotNull(institute.getId());
		assertNotNull(chair.getId());

		List<Object[]> rows = rows(new PersonJpaMapper(db).createFindSqlInclRules(null));
		assertEquals(2, rows.size());
		// In each listed row, columns 19 and 20 hold the institute name and the role identifier.
		assertEquals(Arrays.asList("Lab", "chair"), Arrays.asList(rows.get(0)).subList(19, 21));
	}

	@Test
	public void personGivenOnlyIdsGetsTheStoredObjects() throws Exception
	{
		storePersons();
		Person carl = person("carl", "Bern");
		// Only ids are given here, yet the asserts after commit show the referenced objects filled
		// in.
		carl.setAffiliation_Id(institute.getId());
		carl.setRoles_Id(chair.getId());
		begin();
		new PersonJpaMapper(db).create(carl);
		commit();

		assertEquals("Lab", carl.getAffiliation().getName());
		assertEquals("chair", carl.getRoles().getIdentifier());
	}

	@Test
	public void updateAndRemoveAreSeenByFind() throws Exception
	{
		Person ann = storePersons().get(0);
		PersonJpaMapper mapper = new PersonJpaMapper(db);
		ann.setCity("Milan");
		begin();
		assertEquals(1, mapper.executeUpdate(Collections.singletonList(ann)));
		commit();
		// The updated person is found by its new city value.
		assertEquals(1, db.find(Person.class, new QueryRule("City", Operator.EQUALS, "Milan")).size());

		begin();
		assertEquals(1, mapper.executeRemove(Collections.singletonList(ann)));
		commit();
		// After removing ann, only bob remains.
		assertEquals(1, db.find(Person.class).size());
	}

	@Test
	public void labelsResolveToIdsAndAnUnknownInstituteIsRefused() throws Exception
	{
		storePersons();
		List<Person> persons = Arrays.asList(person("carl", null), person("dora", null));
		for (Person person : persons)
		{
			// Labels are given instead of ids: the institute by name and the role by identifier.
			// resolveForeignKeys fills in the ids for every person in the list.
			person.setAffiliation_Name("Lab");
			person.setRoles_Identifier("chair");
		}
		PersonJpaMapper mapper = new PersonJpaMapper(db);
		mapper.resolveForeignKeys(persons);
		for (Person person : persons)
		{
			assertEquals(institute.getId(), person.getAffiliation_Id());
			assertEquals(chair.getId(), person.getRoles_Id());
		}

		Person unknown = person("emil", null);
		unknown.setAffiliation_Name("Zoo");
		try
		{
			mapper.resolveForeignKeys(Collections.singletonList(unknown));
			fail();
		}
		catch (DatabaseException e)
		{
			// The message names the label field and the unknown value.
			assertEquals("Affiliation_Name cannot be resolved: unknown xref='Zoo'", e.getMessage());
		}
	}

	@Test
	public void personsAreFoundByTheirInstitutesName() throws Exception
	{
		storePersons();
		// Rules may filter on the institute's name through the reference; an unknown name matches
		// nothing rather than failing.
		assertEquals(2, db.find(Person.class, new QueryRule("Affiliation_Name", Operator.EQUALS, "Lab")).size());
		assertEquals(0, db.find(Person.class, new QueryRule("Affiliation_Name", Operator.EQUALS, "Zoo")).size());
	}
}

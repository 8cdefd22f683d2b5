/*
 * Stores PersonRole with PersonRoleJpaMapper against the test database and checks its static
 * finders and foreign-key resolution. Each test gets a fresh ontology and chair role from the
 * field initialisers. storeChair saves the role while its ontology is still unsaved, so the mapper
 * has to create the ontology too.
 */
package org.elbeno.omx.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.QueryRule.Operator;
import org.elbeno.omx.auth.db.PersonRoleJpaMapper;
import org.elbeno.omx.observ.target.Ontology;
import org.junit.Test;

public class PersonRoleTest extends DatabaseTestCase
{
	private Ontology roles = new Ontology();
	/**
	 * Both fields are created per test instance, so no state carries over between tests.
	 */
	private PersonRole chair = personRole("chair", roles);

	/**
	 * Reused by PersonTest; the name equals the identifier, and the term accession is T: followed
	 * by the identifier.
	 */
	static PersonRole personRole(String identifier, Ontology ontology)
	{
		PersonRole role = new PersonRole();
		role.setIdentifier(identifier);
		role.setName(identifier);
		role.setTermAccession("T:" + identifier);
		role.setOntology(ontology);
		return role;
	}

	/** Stores chair with its ontology, which is not yet saved */
	private void storeChair() throws DatabaseException
	{
		roles.setIdentifier("roles");
		roles.setName("Roles");
		begin();
		assertEquals(1, new PersonRoleJpaMapper(db).executeAdd(Collections.singletonList(chair)));
		commit();
	}

	@Test
	public void roleCreatesItsOntologyAndIsUpdatedAndRemoved() throws Exception
	{
		storeChair();
		// The unsaved ontology received an id when the role was added.
		assertNotNull(roles.getId());
		PersonRoleJpaMapper mapper = new PersonRoleJpaMapper(db);
		Object[] row = rows(mapper.createFindSqlInclRules(null)).get(0);
		// Columns 1, 3 and 8 of the listing hold the identifier, the type and the ontology's
		// identifier.
		assertEquals(Arrays.asList("chair", "PersonRole", "roles"), Arrays.asList(row[1], row[3], row[8]));

		chair.setDefinition("leads");
		begin();
		mapper.executeUpdate(Collections.singletonList(chair));
		commit();
		// findByIdentifier reads the role back by identifier, so the new definition shows that the
		// update was stored.
		assertEquals("leads", PersonRole.findByIdentifier(db, "chair").getDefinition());

		begin();
		mapper.executeRemove(Collections.singletonList(chair));
		commit();
		assertNull(PersonRole.findById(db, chair.getId()));
	}

	@Test
	public void findersReturnTheStoredRoleOrNull() throws Exception
	{
		storeChair();
		assertEquals("chair", PersonRole.findById(db, chair.getId()).getIdentifier());
		// Finders return null, not an exception, when nothing matches.
		assertNull(PersonRole.findById(db, -1));
		assertEquals(chair.getId(), PersonRole.findByIdentifier(db, "chair").getId());
		assertNull(PersonRole.findByIdentifier(db, "nobody"));
		// A match needs both the ontology id and the term accession; if either one is wrong the
		// result is null.
		assertEquals(chair.getId(), PersonRole.findByOntologyTermAccession(db, roles.getId(), "T:chair").getId());
		assertNull(PersonRole.findByOntologyTermAccession(db, roles.getId(), "T:other"));
		assertNull(PersonRole.findByOntologyTermAccession(db, -1, "T:chair"));
		// Rules may filter on the ontology label, and query() offers the same filtering as a
		// fluent builder.
		assertEquals(1, PersonRole.find(db, new QueryRule("ontology_Identifier", Operator.EQUALS, "roles")).size());
		assertEquals(1, PersonRole.query(db).eq("Name", "chair").find().size());
	}

	@Test
	public void ontologyLabelsResolveToIdsAndAnUnknownOneIsRefused() throws Exception
	{
		storeChair();
		PersonRole member = personRole("member", null);
		member.setOntology_Identifier("roles");
		PersonRoleJpaMapper mapper = new PersonRoleJpaMapper(db);
		// The label roles resolves to the stored ontology's id, which is written into the record.
		mapper.resolveForeignKeys(Collections.singletonList(member));
		assertEquals(roles.getId(), member.getOntology_Id());

		PersonRole unknown = personRole("guest", null);
		unknown.setOntology_Identifier("colours");
		try
		{
			mapper.resolveForeignKeys(Collections.singletonList(unknown));
			fail();
		}
		catch (DatabaseException e)
		{
			// An unresolvable label fails with a message naming the field and the offending value.
			assertEquals("ontology_Identifier cannot be resolved: unknown xref='colours'", e.getMessage());
		}
	}
}

/*
 * Exercises storage of ElbenoRole through ElbenoRoleJpaMapper and the db helper inherited from
 * DatabaseTestCase. Adds, updates and removes run between begin() and commit(), and each test then
 * reads back with db.find and QueryRule filters. The tests pin down how rules combine, what a
 * failed removal does to the open transaction, and which columns the mapper's listing SQL yields.
 */
package org.elbeno.omx.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.QueryRule.Operator;
import org.elbeno.omx.auth.db.ElbenoRoleJpaMapper;
import org.junit.Test;

public class ElbenoRoleTest extends DatabaseTestCase
{
	/**
	 * Builds an unsaved role with only identifier and name set.
	 */
	static ElbenoRole role(String identifier, String name)
	{
		ElbenoRole role = new ElbenoRole();
		role.setIdentifier(identifier);
		role.setName(name);
		return role;
	}

	private List<ElbenoRole> byName(String name) throws DatabaseException
	{
		return db.find(ElbenoRole.class, new QueryRule("Name", Operator.EQUALS, name));
	}

	@Test
	public void storedRolesAreFoundByName() throws Exception
	{
		begin();
		// executeAdd returns the number of stored rows, here 2 for the two roles.
		assertEquals(2, new ElbenoRoleJpaMapper(db).executeAdd(Arrays.asList(role("r1", "admin"), role("r2", "user"))));
		commit();

		List<ElbenoRole> found = byName("user");
		assertEquals(1, found.size());
		assertEquals("r2", found.get(0).getIdentifier());
		// The type column holds the simple class name even though no setter for it was called.
		assertEquals("ElbenoRole", found.get(0).get__Type());
	}

	@Test
	public void updateAndRemoveAreSeenByFind() throws Exception
	{
		ElbenoRoleJpaMapper mapper = new ElbenoRoleJpaMapper(db);
		ElbenoRole role = role("r1", "admin");
		begin();
		mapper.executeAdd(Collections.singletonList(role));
		commit();

		role.setName("owner");
		begin();
		// The update goes through the same object that was added, so its id is already set; the
		// old name must then no longer match.
		assertEquals(1, mapper.executeUpdate(Collections.singletonList(role)));
		commit();
		assertEquals(0, byName("admin").size());
		assertEquals(role.getId(), byName("owner").get(0).getId());

		begin();
		assertEquals(1, mapper.executeRemove(Collections.singletonList(role)));
		commit();
		assertEquals(0, byName("owner").size());
	}

	@Test
	public void removingAnUnstoredRoleFailsAndRollsBack() throws Exception
	{
		ElbenoRole missing = role("r9", "ghost");
		// Id 999 was never stored, so the removal has no row to delete.
		missing.setId(999);
		begin();
		try
		{
			new ElbenoRoleJpaMapper(db).executeRemove(Collections.singletonList(missing));
			fail();
		}
		catch (DatabaseException expected)
		{
			// By the time the exception reaches the test, the mapper has already ended the
			// transaction opened by begin().
			assertFalse(db.getEntityManager().getTransaction().isActive());
		}
	}

	@Test
	public void removingARoleTwiceNamesItsIdAndRollsBack() throws Exception
	{
		ElbenoRole role = role("r1", "admin");
		begin();
		new ElbenoRoleJpaMapper(db).create(role);
		commit();
		begin();
		ElbenoRole found = byName("admin").get(0);
		try
		{
			// The same row is listed twice, so the second entry finds it already gone and the
			// exception names its id.
			new ElbenoRoleJpaMapper(db).executeRemove(Arrays.asList(found, found));
			fail();
		}
		catch (DatabaseException e)
		{
			assertTrue(e.getMessage().contains("The elbenoRole with id " + role.getId() + " no longer exists"));
		}
		// The role is still stored because the first removal was rolled back together with the
		// failure.
		assertEquals(1, byName("admin").size());
	}

	@Test
	public void rulesJoinByAndUnlessAnOrStandsBetween() throws Exception
	{
		begin();
		new ElbenoRoleJpaMapper(db).executeAdd(Arrays.asList(role("r1", "admin"), role("r2", "user"), role("r3", "guest")));
		commit();

		QueryRule admin = new QueryRule("Name", Operator.EQUALS, "admin");
		QueryRule user = new QueryRule("ElbenoRole_Name", Operator.EQUALS, "user");
		QueryRule or = new QueryRule(Operator.OR);
		// Adjacent rules are ANDed, and a name cannot be both admin and user, so nothing matches;
		// the type-prefixed field name ElbenoRole_Name is accepted like Name.
		assertEquals(0, db.find(ElbenoRole.class, admin, user).size());
		// Leading and trailing OR rules are tolerated, and admin OR user matches r1 and r2.
		assertEquals(2, db.find(ElbenoRole.class, or, admin, or, user, or).size());
		assertEquals(1, db.find(ElbenoRole.class, admin, new QueryRule("Identifier", Operator.EQUALS, "r1")).size());
		// The count of 1 shows the rules group as r1 AND (admin OR user); grouped as (r1 AND
		// admin) OR user they would also have matched r2.
		assertEquals(1, db.find(ElbenoRole.class, new QueryRule("Identifier", Operator.EQUALS, "r1"), admin, or, user).size());
	}

	@Test
	public void listingSqlRunsOnTheSchema() throws Exception
	{
		begin();
		new ElbenoRoleJpaMapper(db).executeAdd(Arrays.asList(role("r1", "admin")));
		commit();

		// A null rule list gives SQL for every row, and rows() runs that SQL on the schema.
		Object[] row = rows(new ElbenoRoleJpaMapper(db).createFindSqlInclRules(null)).get(0);
		// Columns 1 to 3 carry identifier, name and type, in that order.
		assertEquals(Arrays.asList("r1", "admin", "ElbenoRole"), Arrays.asList(row).subList(1, 4));
	}

	@Test(expected = DatabaseException.class)
	public void findOnAnUnknownFieldFails() throws Exception
	{
		// An unknown field name raises DatabaseException instead of matching nothing.
		db.find(ElbenoRole.class, new QueryRule("colour", Operator.EQUALS, "red"));
	}
}

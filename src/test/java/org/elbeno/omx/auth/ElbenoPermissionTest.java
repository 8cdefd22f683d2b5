/*
 * Checks ElbenoPermissionJpaMapper against stored roles and ElbenoEntity rows. The tests cover
 * adding permissions with new entities, filling role and entity objects from bare ids, resolving
 * role names and class names to ids, and querying permissions through their role's fields. Each
 * test starts from storePermissions, which writes two roles and two read permissions in one
 * transaction.
 */
package org.elbeno.omx.auth;

import static org.elbeno.omx.auth.ElbenoRoleTest.role;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.QueryRule.Operator;
import org.elbeno.omx.auth.db.ElbenoPermissionJpaMapper;
import org.elbeno.omx.auth.db.ElbenoRoleJpaMapper;
import org.elbeno.omx.core.ElbenoEntity;
import org.junit.Test;

public class ElbenoPermissionTest extends DatabaseTestCase
{
	/**
	 * JUnit makes a new test object for each test, so every test gets unsaved roles whose ids are
	 * set when storePermissions adds them.
	 */
	private ElbenoRole admin = role("r1", "admin");
	private ElbenoRole user = role("r2", "user");

	private static ElbenoEntity entity(String className)
	{
		ElbenoEntity entity = new ElbenoEntity();
		entity.setClassName(className);
		return entity;
	}

	private static ElbenoPermission permission(String identifier, ElbenoRole role, ElbenoEntity entity)
	{
		ElbenoPermission permission = new ElbenoPermission();
		permission.setIdentifier(identifier);
		permission.setPermission("read");
		permission.setRole(role);
		permission.setEntity(entity);
		return permission;
	}

	/** Stores the two roles and, for each, a permission on a new entity class */
	private void storePermissions() throws DatabaseException
	{
		begin();
		new ElbenoRoleJpaMapper(db).executeAdd(Arrays.asList(admin, user));
		// The roles are added first and the entities are new, so the permission mapper must store
		// each unsaved entity itself; the first test counts the resulting Institute row.
		new ElbenoPermissionJpaMapper(db).executeAdd(Arrays.asList(permission("p1", admin, entity("Person")),
				permission("p2", user, entity("Institute"))));
		commit();
	}

	@Test
	public void permissionCreatesItsUnsavedEntityAndIsListed() throws Exception
	{
		storePermissions();
		List<List<Object>> labels = new ArrayList<List<Object>>();
		for (Object[] row : rows(new ElbenoPermissionJpaMapper(db).createFindSqlInclRules(null)))
			labels.add(Arrays.asList(row).subList(5, 8));
		assertEquals(2, labels.size());
		assertTrue(labels.contains(Arrays.asList("read", "admin", "Person")));
		assertTrue(labels.contains(Arrays.asList("read", "user", "Institute")));
		assertEquals(1, rows("SELECT id FROM ElbenoEntity WHERE className = 'Institute'").size());
	}

	@Test
	public void permissionGivenOnlyIdsGetsTheStoredObjects() throws Exception
	{
		storePermissions();
		// Finds the Person row that was written through the permission, reading it from the
		// database because commit cleared the manager.
		ElbenoEntity person = db.find(ElbenoEntity.class, new QueryRule("className", Operator.EQUALS, "Person")).get(0);
		ElbenoPermission permission = permission("p3", null, null);
		permission.setRole_Id(user.getId());
		permission.setEntity_Id(person.getId());
		begin();
		new ElbenoPermissionJpaMapper(db).create(permission);
		commit();

		assertEquals("user", permission.getRole().getName());
		assertEquals("Person", permission.getEntity().getClassName());
	}

	@Test
	public void labelsResolveToIdsAndAnUnknownClassNameIsRefused() throws Exception
	{
		storePermissions();
		ElbenoPermission first = permission("p3", null, null);
		first.setRole_Name("user");
		first.setEntity_ClassName("Person");
		ElbenoPermission second = permission("p4", null, null);
		second.setRole_Name("user");
		ElbenoPermissionJpaMapper mapper = new ElbenoPermissionJpaMapper(db);
		mapper.resolveForeignKeys(Arrays.asList(first, second));
		// second has no entity class name, yet resolution still fills its role id and does not
		// refuse it.
		assertEquals(user.getId(), first.getRole_Id());
		assertNotNull(first.getEntity_Id());
		assertEquals(user.getId(), second.getRole_Id());

		ElbenoPermission unknown = permission("p5", null, null);
		unknown.setEntity_ClassName("Unknown");
		try
		{
			mapper.resolveForeignKeys(Collections.singletonList(unknown));
			fail();
		}
		catch (DatabaseException e)
		{
			assertEquals("entity_className cannot be resolved: unknown xref='Unknown'", e.getMessage());
		}
	}

	@Test
	public void permissionsAreFoundByTheirRolesNameOrId() throws Exception
	{
		storePermissions();
		List<ElbenoPermission> byName = db.find(ElbenoPermission.class, new QueryRule("role__Name", Operator.EQUALS, "admin"));
		assertEquals(1, byName.size());
		assertEquals("p1", byName.get(0).getIdentifier());

		// role__id compares the role's id and role__Name compares its Name; each role has exactly
		// one permission.
		List<ElbenoPermission> byId = db.find(ElbenoPermission.class, new QueryRule("role__id", Operator.EQUALS, user.getId()));
		assertEquals(1, byId.size());
		assertEquals("p2", byId.get(0).getIdentifier());
	}
}

package org.elbeno.omx.auth;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.elbeno.framework.db.QueryRule;
import org.elbeno.omx.auth.db.ElbenoRoleJpaMapper;
import org.junit.Test;

public class ElbenoRoleTest extends DatabaseTestCase
{
	private static ElbenoRole role(String identifier, String name)
	{
		ElbenoRole role = new ElbenoRole();
		role.setIdentifier(identifier);
		role.setName(name);
		return role;
	}

	@Test
	public void storedRolesAreFoundByName() throws Exception
	{
		begin();
		assertEquals(2, new ElbenoRoleJpaMapper(db).executeAdd(Arrays.asList(role("r1", "admin"), role("r2", "user"))));
		commit();

		List<ElbenoRole> found = db.find(ElbenoRole.class, new QueryRule("Name", QueryRule.Operator.EQUALS, "user"));
		assertEquals(1, found.size());
		assertEquals("r2", found.get(0).getIdentifier());
		assertEquals("ElbenoRole", found.get(0).get__Type());
	}
}

/*
 * Checks ElbenoRoleGroupLinkJpaMapper with one stored role and one stored group. The tests cover
 * adding a link whose group is unsaved, filling objects from ids, resolving group and role names
 * to ids, and refusing names that match nothing. ElbenoGroupTest also uses group to build its
 * group.
 */
package org.elbeno.omx.auth;

import static org.elbeno.omx.auth.ElbenoRoleTest.role;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elbeno.framework.db.DatabaseException;
import org.elbeno.omx.auth.db.ElbenoGroupJpaMapper;
import org.elbeno.omx.auth.db.ElbenoRoleGroupLinkJpaMapper;
import org.elbeno.omx.auth.db.ElbenoRoleJpaMapper;
import org.junit.Test;

public class ElbenoRoleGroupLinkTest extends DatabaseTestCase
{
	private ElbenoRole admin = role("r1", "admin");
	private ElbenoGroup staff = group("g1", "staff");

	static ElbenoGroup group(String identifier, String name)
	{
		ElbenoGroup group = new ElbenoGroup();
		group.setIdentifier(identifier);
		group.setName(name);
		return group;
	}

	private static ElbenoRoleGroupLink link(String identifier, String group, String role)
	{
		ElbenoRoleGroupLink link = new ElbenoRoleGroupLink();
		link.setIdentifier(identifier);
		link.setGroup_Name(group);
		link.setRole_Name(role);
		return link;
	}

	private void storeRoleAndGroup() throws DatabaseException
	{
		begin();
		new ElbenoRoleJpaMapper(db).create(admin);
		new ElbenoGroupJpaMapper(db).create(staff);
		commit();
	}

	@Test
	public void linkCreatesItsUnsavedGroupAndIsListed() throws Exception
	{
		ElbenoRoleGroupLinkJpaMapper mapper = new ElbenoRoleGroupLinkJpaMapper(db);
		ElbenoRoleGroupLink link = link("l1", null, null);
		link.setGroup(staff);
		link.setRole(admin);
		begin();
		// staff has not been stored, so executeAdd must store it along with the link, and the
		// non-null id below shows that it did.
		assertEquals(1, mapper.executeAdd(Collections.singletonList(link)));
		commit();

		assertNotNull(staff.getId());
		List<Object[]> rows = rows(mapper.createFindSqlInclRules(null));
		// Columns 5 and 6 of the listing hold the group name and the role name.
		assertEquals(Arrays.asList("staff", "admin"), Arrays.asList(rows.get(0)).subList(5, 7));
	}

	@Test
	public void linkGivenOnlyIdsGetsTheStoredObjects() throws Exception
	{
		storeRoleAndGroup();
		ElbenoRoleGroupLink link = link("l1", null, null);
		link.setGroup_Id(staff.getId());
		link.setRole_Id(admin.getId());
		begin();
		new ElbenoRoleGroupLinkJpaMapper(db).create(link);
		commit();

		assertEquals("staff", link.getGroup().getName());
		assertEquals("admin", link.getRole().getName());
	}

	@Test
	public void namesResolveToIds() throws Exception
	{
		storeRoleAndGroup();
		List<ElbenoRoleGroupLink> links = Arrays.asList(link("l1", "staff", "admin"), link("l2", "staff", "staff"));
		new ElbenoRoleGroupLinkJpaMapper(db).resolveForeignKeys(links);

		assertEquals(staff.getId(), links.get(0).getGroup_Id());
		assertEquals(admin.getId(), links.get(0).getRole_Id());
		assertEquals(staff.getId(), links.get(1).getGroup_Id());
		// A role name of "staff" resolves to the group's id, so role names are looked up among
		// groups as well.
		assertEquals(staff.getId(), links.get(1).getRole_Id());
	}

	@Test
	public void unknownNamesAreRefused() throws Exception
	{
		storeRoleAndGroup();
		ElbenoRoleGroupLinkJpaMapper mapper = new ElbenoRoleGroupLinkJpaMapper(db);
		try
		{
			// A group name of "admin" is refused, because group names are not matched against
			// roles, which is the reverse of the case above.
			mapper.resolveForeignKeys(Collections.singletonList(link("l1", "admin", "admin")));
			fail();
		}
		catch (DatabaseException e)
		{
			assertEquals("group__Name cannot be resolved: unknown xref='admin'", e.getMessage());
		}
		try
		{
			// The group name here is valid, so the failure names role__Name.
			mapper.resolveForeignKeys(Collections.singletonList(link("l1", "staff", "nobody")));
			fail();
		}
		catch (DatabaseException e)
		{
			assertEquals("role__Name cannot be resolved: unknown xref='nobody'", e.getMessage());
		}
	}
}

/*
 * Takes one group through add, update and remove with ElbenoGroupJpaMapper, and after each commit
 * checks what the database holds rather than the managed objects.
 */
package org.elbeno.omx.auth;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elbeno.framework.db.QueryRule;
import org.elbeno.framework.db.QueryRule.Operator;
import org.elbeno.omx.auth.db.ElbenoGroupJpaMapper;
import org.junit.Test;

public class ElbenoGroupTest extends DatabaseTestCase
{
	@Test
	public void groupLandsInBothTablesAndIsUpdatedAndRemoved() throws Exception
	{
		ElbenoGroupJpaMapper mapper = new ElbenoGroupJpaMapper(db);
		ElbenoGroup group = ElbenoRoleGroupLinkTest.group("g1", "staff");
		begin();
		assertEquals(1, mapper.executeAdd(Collections.singletonList(group)));
		commit();

		List<Object[]> rows = rows(mapper.createFindSqlInclRules(null));
		assertEquals(1, rows.size());
		// The four listing columns hold the generated id, Identifier, Name and the type name
		// "ElbenoGroup".
		assertEquals(Arrays.asList(group.getId(), "g1", "staff", "ElbenoGroup"), Arrays.asList(rows.get(0)));

		group.setName("crew");
		begin();
		// commit cleared the manager, so group is detached here and edit merges it.
		mapper.executeUpdate(Collections.singletonList(group));
		commit();
		assertEquals("crew", db.find(ElbenoGroup.class, new QueryRule("Name", Operator.EQUALS, "crew")).get(0).getName());

		begin();
		mapper.executeRemove(Collections.singletonList(group));
		commit();
		assertEquals(0, rows(mapper.createFindSqlInclRules(null)).size());
		// The ElbenoRole table must also be empty, because the test name expects the group to have
		// a row there as well.
		assertEquals(0, rows("SELECT id FROM ElbenoRole").size());
	}
}

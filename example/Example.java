/*
 * Runs one session on the persistence unit named security. Inside a single transaction it stores
 * two roles, a group, a link from the group to the admin role, a read permission on the Person
 * class, and two persons sharing one institute, all through mappers built on the same JpaDatabase.
 * After the commit it builds links known only by group and role Name and asks the link mapper to
 * fill in their ids. It then looks up a PersonRole by Identifier and prints the rows of the Person
 * mapper's find SQL.
 */
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.elbeno.framework.db.jpa.JpaDatabase;
import org.elbeno.omx.auth.ElbenoGroup;
import org.elbeno.omx.auth.ElbenoPermission;
import org.elbeno.omx.auth.ElbenoRole;
import org.elbeno.omx.auth.ElbenoRoleGroupLink;
import org.elbeno.omx.auth.Institute;
import org.elbeno.omx.auth.Person;
import org.elbeno.omx.auth.PersonRole;
import org.elbeno.omx.auth.db.ElbenoGroupJpaMapper;
import org.elbeno.omx.auth.db.ElbenoPermissionJpaMapper;
import org.elbeno.omx.auth.db.ElbenoRoleGroupLinkJpaMapper;
import org.elbeno.omx.auth.db.ElbenoRoleJpaMapper;
import org.elbeno.omx.auth.db.PersonJpaMapper;
import org.elbeno.omx.core.ElbenoEntity;
import org.elbeno.omx.observ.target.Ontology;

/** Stores roles, a group, a permission and persons, then resolves links by name and finds a role. */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("security");
		JpaDatabase db = new JpaDatabase(factory.createEntityManager());
		// All the mappers below share this EntityManager and its transaction, so nothing is
		// written for good until the commit that follows the persons.
		db.getEntityManager().getTransaction().begin();

		ElbenoRole admin = new ElbenoRole();
		admin.setIdentifier("r1");
		admin.setName("admin");
		ElbenoRole user = new ElbenoRole();
		user.setIdentifier("r2");
		user.setName("user");
		new ElbenoRoleJpaMapper(db).executeAdd(Arrays.asList(admin, user));
		ElbenoGroup staff = new ElbenoGroup();
		staff.setIdentifier("g1");
		staff.setName("staff");
		// staff is an ElbenoGroup, so its inherited constructor records __Type as ElbenoGroup, and
		// it can also fill any place that expects an ElbenoRole.
		new ElbenoGroupJpaMapper(db).create(staff);

		ElbenoRoleGroupLink link = new ElbenoRoleGroupLink();
		link.setIdentifier("l1");
		link.setGroup(staff);
		link.setRole(admin);
		// The link holds the group and role objects themselves, so its id and Name getters read
		// through to them.
		new ElbenoRoleGroupLinkJpaMapper(db).create(link);

		ElbenoEntity entity = new ElbenoEntity();
		// The permission's target is an ElbenoEntity that names a class by its fully qualified
		// name, here Person.
		entity.setClassName(Person.class.getName());
		ElbenoPermission permission = new ElbenoPermission();
		permission.setIdentifier("p1");
		permission.setPermission("read");
		permission.setRole(admin);
		permission.setEntity(entity);
		new ElbenoPermissionJpaMapper(db).create(permission);

		Institute lab = new Institute();
		lab.setName("Lab");
		Ontology roles = new Ontology();
		roles.setIdentifier("roles");
		roles.setName("Roles");
		PersonRole chair = new PersonRole();
		chair.setIdentifier("chair");
		chair.setName("Chair");
		chair.setTermAccession("R:1");
		chair.setOntology(roles);
		Person ann = new Person();
		ann.setIdentifier("ann");
		ann.setCity("Rome");
		ann.setAffiliation(lab);
		ann.setRoles(chair);
		Person bob = new Person();
		bob.setIdentifier("bob");
		bob.setCity("Oslo");
		bob.setAffiliation(lab);
		new PersonJpaMapper(db).executeAdd(Arrays.asList(ann, bob));
		db.getEntityManager().getTransaction().commit();

		// These links have no group or role object set, so getGroup_Name and getRole_Name return
		// the labels set here, and the id getters return the transient ids, which are null until
		// something fills them.
		List<ElbenoRoleGroupLink> byName = Arrays.asList(new ElbenoRoleGroupLink(), new ElbenoRoleGroupLink());
		byName.get(0).setGroup_Name("staff");
		byName.get(0).setRole_Name("user");
		byName.get(1).setGroup_Name("staff");
		byName.get(1).setRole_Name("admin");
		// Runs after the commit, so the staff group and both roles it looks up by Name are already
		// stored.
		new ElbenoRoleGroupLinkJpaMapper(db).resolveForeignKeys(byName);
		for (ElbenoRoleGroupLink resolved : byName)
		{
			System.out.println("link " + resolved.getGroup_Name() + "/" + resolved.getRole_Name() + ": group_Id="
					+ resolved.getGroup_Id() + " role_Id=" + resolved.getRole_Id());
		}

		PersonRole found = PersonRole.findByIdentifier(db, "chair");
		System.out.println(found);
		System.out.println(found.getValues("\t"));

		// The mapper returns plain SQL over table names, so it runs as a native query, and each
		// row comes back as an Object[] of column values that Arrays.toString prints.
		@SuppressWarnings("unchecked")
		List<Object[]> rows = db.getEntityManager()
				.createNativeQuery(new PersonJpaMapper(db).createFindSqlInclRules(null)).getResultList();
		for (Object[] row : rows)
		{
			System.out.println(Arrays.toString(row));
		}
		// The EntityManager is closed before the factory that created it.
		db.getEntityManager().close();
		factory.close();
	}
}

/*
 * Base class for the persistence tests. open and close give every test its own factory and entity
 * manager. begin and commit wrap each write, because the mappers roll back the current transaction
 * on failure but never start one. rows runs a mapper's native SQL so tests can check the stored
 * columns.
 */
package org.elbeno.omx.auth;

import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.elbeno.framework.db.jpa.JpaDatabase;
import org.junit.After;
import org.junit.Before;

/**
 * Each test gets the persistence unit with a newly created schema, and a JpaDatabase on it.
 */
public abstract class DatabaseTestCase
{
	protected EntityManagerFactory factory;
	protected JpaDatabase db;

	@Before
	public void open()
	{
		factory = Persistence.createEntityManagerFactory("security");
		db = new JpaDatabase(factory.createEntityManager());
	}

	@After
	public void close()
	{
		db.getEntityManager().close();
		factory.close();
	}

	protected void begin()
	{
		db.getEntityManager().getTransaction().begin();
	}

	/** Commits and clears, so later finds read the rows from the database */
	protected void commit()
	{
		db.getEntityManager().getTransaction().commit();
		db.getEntityManager().clear();
	}

	/** The rows of a mapper's listing SQL */
	@SuppressWarnings("unchecked")
	protected List<Object[]> rows(String sql)
	{
		return db.getEntityManager().createNativeQuery(sql).getResultList();
	}
}

/*
 * Sets the contract that each per-entity mapper fulfils on top of a shared Database. That contract
 * covers single-entity create, edit and destroy; batch execute methods that return an int;
 * field-name and field-type lookups that JpaDatabase.find uses to build JPQL; and resolution of
 * reference labels into ids. Subclasses reach the EntityManager through the JpaDatabase they were
 * built with, so every mapper on one database works in the same persistence context and
 * transaction.
 */
package org.elbeno.framework.db.jpa;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.persistence.EntityManager;

import org.elbeno.fieldtypes.FieldType;
import org.elbeno.framework.db.Database;
import org.elbeno.framework.db.DatabaseException;
import org.elbeno.framework.db.QueryRule;

/**
 * Base of the data mappers that store one entity class through the EntityManager of a
 * JpaDatabase.
 */
public abstract class AbstractJpaMapper<E>
{
	private final Database database;

	public AbstractJpaMapper(Database database)
	{
		this.database = database;
	}

	public Database getDatabase()
	{
		return database;
	}

	public EntityManager getEntityManager()
	{
		// Casts the held Database, so a mapper built on any other Database implementation throws
		// ClassCastException here.
		return ((JpaDatabase) database).getEntityManager();
	}

	/** The SQL that lists the entities with the labels of their references */
	public abstract String createFindSqlInclRules(QueryRule[] rules) throws DatabaseException;

	public abstract void create(E entity) throws DatabaseException;

	public abstract void destroy(E entity) throws DatabaseException;

	public abstract void edit(E entity) throws DatabaseException;

	public abstract int executeAdd(List<? extends E> entities) throws DatabaseException;

	public abstract int executeUpdate(List<? extends E> entities) throws DatabaseException;

	public abstract int executeRemove(List<? extends E> entities) throws DatabaseException;

	/** The query path of a field name */
	public abstract String getTableFieldName(String fieldName);

	public abstract List<E> createList(int size);

	public abstract E create();

	/** Fills the ids of references from their labels */
	public abstract void resolveForeignKeys(List<E> entities) throws DatabaseException, ParseException;

	/**
	 * JpaDatabase.find calls this with the name already mapped by getTableFieldName and appends
	 * .id when the result is an XrefField; the subclasses shown return null for an unknown name.
	 */
	public abstract FieldType getFieldType(String fieldName);

	public abstract void prepareFileAttachements(List<E> entities, File baseDir) throws IOException;

	public abstract boolean saveFileAttachements(List<E> entities, File baseDir) throws IOException;
}

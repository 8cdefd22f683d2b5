/*
 * Checked exception for persistence failures, built from either a message or a causing exception.
 */
package org.elbeno.framework.db;

/**
 * Raised when a database call fails.
 */
public class DatabaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DatabaseException(String message)
	{
		super(message);
	}

	public DatabaseException(Exception cause)
	{
		super(cause);
	}
}

package org.elbeno.fieldtypes;

/**
 * The kind of a field, as a mapper's getFieldType reports it.
 */
public abstract class FieldType
{
}

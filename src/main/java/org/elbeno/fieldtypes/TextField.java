package org.elbeno.fieldtypes;

/**
 * A long text field.
 */
public class TextField extends FieldType
{
}

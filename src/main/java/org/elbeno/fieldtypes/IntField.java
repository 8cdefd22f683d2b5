package org.elbeno.fieldtypes;

/**
 * A whole number field.
 */
public class IntField extends FieldType
{
}

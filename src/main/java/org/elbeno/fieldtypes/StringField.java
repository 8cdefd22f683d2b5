package org.elbeno.fieldtypes;

/**
 * A short text field.
 */
public class StringField extends FieldType
{
}

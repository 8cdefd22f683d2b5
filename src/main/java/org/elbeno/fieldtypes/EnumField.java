package org.elbeno.fieldtypes;

/**
 * A field holding one of a fixed set of values.
 */
public class EnumField extends FieldType
{
}

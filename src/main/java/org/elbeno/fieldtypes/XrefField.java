package org.elbeno.fieldtypes;

/**
 * A field that refers to another entity through its id.
 */
public class XrefField extends FieldType
{
}

/*
 * Wraps a Number with its segment numbers and an optional string form. Comparison is an exact long
 * comparison when both values are Long, and a double comparison otherwise. As a result, Long 3 and
 * Double 3.0 compare equal, and hashing through the double value gives them the same hash as well.
 */
package zalvirio.structs;

import java.io.Serializable;

/**
 * A node id of the graph with its (out, in) segments, 0 for none. Equal, hashed and ordered by
 * value alone. A wrapped aggregate value (an average) keeps its fraction.
 */
public class ZalvirioID implements Comparable<ZalvirioID>, Serializable
{
	private static final long serialVersionUID = 1L;
	private Number value;
	private int outSg;
	private int inSg;
	private String stringValue;

	public ZalvirioID(long value, int outSg, int inSg)
	{
		this.value = value;
		this.outSg = outSg;
		this.inSg = inSg;
	}

	/**
	 * Trims the text and parses it as a decimal long; the type character is not used, and
	 * non-numeric text throws NumberFormatException.
	 */
	public ZalvirioID(String value, int outSg, int inSg, char type)
	{
		this(Long.parseLong(value.trim()), outSg, inSg);
	}

	/**
	 * Leaves both segments at 0 and the string value null; an argument that is not a Number throws
	 * ClassCastException.
	 */
	public ZalvirioID(Object value)
	{
		this.value = (Number) value;
	}

	public int get_out_sg()
	{
		return outSg;
	}

	public int get_in_sg()
	{
		return inSg;
	}

	public int get_Int_Value()
	{
		return value.intValue();
	}

	public long get_Long_Value()
	{
		return value.longValue();
	}

	public String getValue()
	{
		return value.toString();
	}

	public void set_String_ID_Value(String stringValue)
	{
		this.stringValue = stringValue;
	}

	public String get_String_ID_Value()
	{
		return stringValue;
	}

	@Override
	public int compareTo(ZalvirioID o)
	{
		if (value instanceof Long && o.value instanceof Long)
			return Long.compare(value.longValue(), o.value.longValue());
		return Double.compare(value.doubleValue(), o.value.doubleValue());
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ZalvirioID && compareTo((ZalvirioID) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		// Hashing the double form keeps equal Long and Double values in the same bucket, matching
		// compareTo.
		return Double.hashCode(value.doubleValue());
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}

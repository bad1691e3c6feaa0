/*
 * Holds a projection parameter's text. Equality needs both the same type and the same text, so a
 * constant with the same text never equals a variable. hashCode uses the text alone, which stays
 * consistent with that equality.
 */
package zalvirio.query;

/**
 * A "?name" projection parameter.
 */
public class VarParam implements ProjectParam
{
	private String value;

	public VarParam(String value)
	{
		this.value = value;
	}

	@Override
	public char getType()
	{
		return 'v';
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProjectParam && ((ProjectParam) o).getType() == getType()
				&& ((ProjectParam) o).getValue().equals(value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	@Override
	public String toString()
	{
		return value;
	}
}

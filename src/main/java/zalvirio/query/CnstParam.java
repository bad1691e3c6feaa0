package zalvirio.query;

/**
 * A constant projection parameter: a VarParam's text with a type of its own.
 */
public class CnstParam extends VarParam
{
	public CnstParam(String value)
	{
		super(value);
	}

	@Override
	public char getType()
	{
		return 'c';
	}
}

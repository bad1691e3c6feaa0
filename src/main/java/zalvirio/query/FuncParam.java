package zalvirio.query;

import java.util.LinkedList;

/**
 * A parsed call "name(arg, ...)". An argument starting with "?" becomes a VarParam, one containing
 * "(" becomes a FuncParam, and anything else becomes a CnstParam.
 */
public class FuncParam implements ProjectParam
{

	private String functionName;
	private LinkedList<ProjectParam> paramsList;

	public FuncParam(String param)
	{
		paramsList = new LinkedList<>();
		// The argument text ends at the last ')' and is split on the commas outside a nested call,
		// one whose own arguments hold no call. Text without both '(' and ')' throws
		// StringIndexOutOfBoundsException.
		int firstBrac = param.indexOf('(');
		int lastBrac = param.lastIndexOf(')');
		functionName = param.substring(0, firstBrac);
		String[] params = param.substring(firstBrac + 1, lastBrac).split(",(?![^(]*\\))");

		for (String par : params)
		{
			par = par.trim();

			if (par.startsWith("?"))
			{
				paramsList.add(new VarParam(par));

			} else if (par.contains("("))
			{
				paramsList.add(new FuncParam(par));
			} else
			{
				paramsList.add(new CnstParam(par));
			}

		}

	}

	public String getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	public LinkedList<ProjectParam> getParamsList()
	{
		return paramsList;
	}

	public void setParamsList(LinkedList<ProjectParam> paramsList)
	{
		this.paramsList = paramsList;
	}

	@Override
	public char getType()
	{
		return 'f';
	}

	@Override
	public String getValue()
	{
		return functionName;
	}

	@Override
	public boolean equals(Object O)
	{
		// Only a FuncParam can equal a call. Two calls are equal when names match and arguments
		// match pairwise in order.
		if (!(O instanceof FuncParam))
		{
			return false;
		}
		if (paramsList.size() != (((FuncParam) O).paramsList.size()))
		{
			return false;
		}
		if (!this.functionName.equals(((FuncParam) O).functionName))
		{
			return false;
		}
		int i;
		// The loop stops at the first differing argument, so reaching size means all matched.
		for (i = 0; (i < paramsList.size()) && (this.paramsList.get(i).equals(((FuncParam) O).paramsList.get(i))); i++)
			;
		if (i >= paramsList.size())
		{
			return true;
		} else
			return false;
	}

}

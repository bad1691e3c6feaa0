/*
 * Holds two values of any types in mutable fields. The no-argument constructor leaves both null,
 * and the class defines no equals or hashCode of its own.
 */
package zalvirio.structs;

import java.io.Serializable;

public class Pair<T, U> implements Serializable
{
	private static final long serialVersionUID = 1L;
	private T t;
	private U u;

	public Pair()
	{
	}

	public Pair(T t, U u)
	{
		this.t = t;
		this.u = u;
	}

	public T getT()
	{
		return t;
	}

	public U getU()
	{
		return u;
	}

	public void setT(T t)
	{
		this.t = t;
	}

	public void setU(U u)
	{
		this.u = u;
	}

	@Override
	public String toString()
	{
		return "(" + t + ", " + u + ")";
	}
}

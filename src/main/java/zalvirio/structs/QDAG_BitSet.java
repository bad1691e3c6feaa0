/*
 * A BitSet with a subset test: Include returns true when every bit set in B is also set here,
 * including when B is empty.
 */
package zalvirio.structs;

import java.util.BitSet;

public class QDAG_BitSet extends BitSet
{

	public QDAG_BitSet(int i)
	{
		super(i);
	}

	public QDAG_BitSet()
	{
		super();
	}

	public  Boolean Include(QDAG_BitSet B)
	{
		boolean included = true;
		for (int i = 0; i < B.length(); i++)
		{
			// Because i stays below B.length(), a set bit at or after i always exists, so
			// nextSetBit never returns -1 here.
			i = B.nextSetBit(i);
			if(!this.get(i)){
				included=false;
				break;
			}
		}
		return included;
	}

}

package zalvirio.structs;

import java.util.BitSet;
import java.util.Comparator;

/**
 * Orders bit sets by their lowest differing bit; 0 only for equal sets.
 */
public class CustomBitSetComparator implements Comparator<BitSet>
{
	@Override
	public int compare(BitSet a, BitSet b)
	{
		BitSet diff = (BitSet) a.clone();
		diff.xor(b);
		int first = diff.nextSetBit(0);
		if (first < 0)
			return 0;
		return a.get(first) ? 1 : -1;
	}
}

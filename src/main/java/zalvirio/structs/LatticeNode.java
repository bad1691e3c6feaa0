/*
 * Holds a sorted set of integer segment numbers, empty when constructed.
 */
package zalvirio.structs;

import java.util.TreeSet;

public class LatticeNode
{
	public TreeSet<Integer> segments=new TreeSet<Integer>();

	public LatticeNode() {
		super();
	}

	
}

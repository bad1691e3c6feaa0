/*
 * A sorted integer set whose package-private contains(int) boxes the value and defers to TreeSet.
 */
package zalvirio.structs;

import java.util.TreeSet;

public class PredicatesSet extends TreeSet<Integer>
{

	boolean contains(int value)
	{
		return super.contains(value);
	}

}

package zalvirio.structs;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One data star: a head and its arcs, label to targets. Ordered by head.
 */
public class DataStar implements Comparable<DataStar>
{
	public ZalvirioID head;
	public TreeMap<Integer, TreeSet<ZalvirioID>> arcs = new TreeMap<Integer, TreeSet<ZalvirioID>>();
	private int sourceSg;

	/**
	 * sg is the head's segment on the side a later level reads it from, so both getters answer it.
	 */
	public void setHeadInt(int id, int sg)
	{
		setHeadLong(id, sg);
	}

	public void setHeadLong(long id, int sg)
	{
		head = new ZalvirioID(id, sg, sg);
	}

	public void addArcInt(int label, int target, int inSg, int outSg)
	{
		addArcLong(label, target, inSg, outSg);
	}

	public void addArcLong(int label, long target, int inSg, int outSg)
	{
		if (!arcs.containsKey(label))
			arcs.put(label, new TreeSet<ZalvirioID>());
		arcs.get(label).add(new ZalvirioID(target, outSg, inSg));
	}

	public ZalvirioID getHead()
	{
		return head;
	}

	public int getSource_SG()
	{
		return sourceSg;
	}

	public void setSource_SG(int sg)
	{
		this.sourceSg = sg;
	}

	@Override
	public int compareTo(DataStar o)
	{
		return head.compareTo(o.head);
	}

	@Override
	public String toString()
	{
		return head + "" + arcs;
	}
}

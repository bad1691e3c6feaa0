package zalvirio.structs;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The aggregate values of one group, one position per operator (0 avg, 1 sum, 2 count, 3 max,
 * 4 min, 5 distinct sum, 6 distinct count). An average holds {sum, count}; a distinct position
 * holds its set of values. toString writes one comma-separated field per position, the parts of
 * a field separated by spaces, and the fields constructor reads them back.
 */
public class compositValue extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	public compositValue(ArrayList<ZalvirioID> values, ArrayList<Integer> ops)
	{
		for (int i = 0; i < ops.size(); i++)
		{
			long v = values.get(i).get_Long_Value();
			add(ops.get(i) == 0 ? new long[] { v, 1 } : new long[] { ops.get(i) == 2 ? 1 : v });
			init(i, ops.get(i));
		}
	}

	public compositValue(List<String> fields, ArrayList<Integer> ops, ArrayList<Integer> types)
	{
		for (int i = 0; i < ops.size(); i++)
		{
			String[] parts = fields.get(i).split(" ");
			long[] read = new long[parts.length];
			for (int j = 0; j < parts.length; j++)
				read[j] = Long.parseLong(parts[j]);
			add(read);
			init(i, ops.get(i));
		}
	}

	/**
	 * Turns the numbers read for position i into the form its operator keeps.
	 */
	private void init(int i, int op)
	{
		long[] read = (long[]) get(i);
		if (op == 5 || op == 6)
		{
			TreeSet<Long> set = new TreeSet<Long>();
			for (int j = 0; j < read.length; j++)
				set.add(read[j]);
			set(i, set);
		} else if (op != 0)
			set(i, read[0]);
	}

	public int getSize()
	{
		return size();
	}

	public void addAvgValue(int i, compositValue other)
	{
		long[] a = (long[]) get(i);
		long[] b = (long[]) other.get(i);
		a[0] += b[0];
		a[1] += b[1];
	}

	public void addSumValue(int i, compositValue other)
	{
		set(i, (Long) get(i) + (Long) other.get(i));
	}

	public void addCountValue(int i, compositValue other)
	{
		addSumValue(i, other);
	}

	public void addMaxValue(int i, compositValue other)
	{
		set(i, Math.max((Long) get(i), (Long) other.get(i)));
	}

	public void addMinValue(int i, compositValue other)
	{
		set(i, Math.min((Long) get(i), (Long) other.get(i)));
	}

	@SuppressWarnings("unchecked")
	public void addDstctSumValue(int i, compositValue other)
	{
		((TreeSet<Long>) get(i)).addAll((TreeSet<Long>) other.get(i));
	}

	public void addDstctCount(int i, compositValue other)
	{
		addDstctSumValue(i, other);
	}

	public Double aggAvg(int i)
	{
		long[] a = (long[]) get(i);
		return ((double) a[0]) / a[1];
	}

	@SuppressWarnings("unchecked")
	public Long aggSum(int i)
	{
		long sum = 0;
		for (Long v : (TreeSet<Long>) get(i))
			sum += v;
		return sum;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString()
	{
		String serializer = "";
		for (int i = 0; i < size(); i++)
		{
			if (i > 0)
				serializer += ",";
			if (get(i) instanceof long[])
				serializer += ((long[]) get(i))[0] + " " + ((long[]) get(i))[1];
			else if (get(i) instanceof TreeSet)
				serializer += String.join(" ", ((TreeSet<Long>) get(i)).stream().map(String::valueOf).toList());
			else
				serializer += get(i);
		}
		return serializer;
	}
}

/*
 * Keeps its own count of stored entries, which IsFull, canAdd and isProcessable compare with
 * limit. poll removes one entry at a time and drops a segment once it is empty.
 */
package zalvirio.structs;

import java.util.HashMap;
import java.util.Map;

/**
 * Buffer of DataStar entries grouped by segment, then by structure id.
 */
public class TripleStoreBuffer extends HashMap<Integer, HashMap<Integer, DataStar>>
{
	Integer limit = 0;
	float partProcess = 0.70f;// fill ratio from which the buffer is processable
	float MaxAllocation = 1.00f;
	boolean finished = false;
	/**
	 * Counts add calls minus polls. Adding an existing (segment, id) pair replaces the entry but
	 * still increments the count.
	 */
	int size = 0;

	public TripleStoreBuffer(int limit)
	{
		super();

		this.limit = limit;
	}

	public boolean IsFull()
	{
		if (size >= limit)
			return true;
		return false;
	}

	public DataStar poll()
	{
		if (size() > 0)
		{
			// Takes whichever segment and entry HashMap iteration yields first, so poll order is
			// unspecified. size() here counts segments, not the size field.
			Map.Entry<Integer, HashMap<Integer, DataStar>> entry = this.entrySet().iterator().next();

			Integer sg = entry.getKey();
			HashMap<Integer, DataStar> value = entry.getValue();

			Map.Entry<Integer, DataStar> entry2 = value.entrySet().iterator().next();
			Integer idStr = entry2.getKey();
			DataStar strD = entry2.getValue();

			value.remove(idStr);

			// jumpoff the first entry

			if (value.isEmpty())
			{
				this.remove(sg);
			}

			this.size--;

			return strD;
		}
		return null;
	}

	public boolean canAdd()
	{
		// With MaxAllocation at 1.00 this matches !IsFull; for example, limit 10 accepts adds
		// while size is 0 to 9.
		if (size < (limit * MaxAllocation))
			return true;
		return false;
	}

	public boolean isProcessable()
	{
		// Example: with limit 10, size 7 gives 0.7 and is processable, while size 6 is not. With
		// limit 0, an empty buffer gives NaN (not processable) and a non-empty one gives infinity
		// (processable).
		float part = (float) size / (float) limit;
		if (part >= partProcess)
			return true;
		return false;
	}

	public void setFinished()
	{
		this.finished = true;
	}

	public boolean isFinished()
	{
		return this.finished;
	}

	public void add(int sg, int idStr, DataStar dataStar)
	{
		if (this.containsKey(sg))
		{
			this.get(sg).put(idStr, dataStar);
		} else
		{
			HashMap<Integer, DataStar> sgstrs = new HashMap<Integer, DataStar>();
			sgstrs.put(idStr, dataStar);
			this.put(sg, sgstrs);
		}
		this.size++;

	}
}

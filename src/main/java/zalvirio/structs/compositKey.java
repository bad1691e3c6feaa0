package zalvirio.structs;

import java.util.ArrayList;

public class compositKey extends ArrayList<ZalvirioID> implements Comparable<compositKey>
{
	private boolean isAsc=true;

	@Override
	public String toString()
	{
		// Comma-joined ids without spaces.
		String serializer = "";
		for (int i = 0; i < this.size(); i++)
		{
			serializer += this.get(i).toString();
			if (i < (this.size() - 1))
			{
				serializer += ",";
			}
		}

		return serializer;
	}

	public compositKey(ArrayList<ZalvirioID> values)
	{
		this.addAll(values);
	}
	public compositKey(ArrayList<ZalvirioID> values,boolean isAsc)
	{
		this.isAsc=isAsc;
		this.addAll(values);
	}

	@Override
	public int compareTo(compositKey o2)
	{
		// isAsc true compares elements in natural order; false reverses each comparison. Only
		// this key's flag counts, and it walks this.size() positions, so o2 must be at least as
		// long.
		if (isAsc)
	{
			for (int i = 0; i < this.size(); i++)
			{
				if (this.get(i).compareTo(o2.get(i)) < 0)
				{
					return -1;
				} else if (this.get(i).compareTo(o2.get(i)) > 0)
				{
					return 1;
				}
			}
		}else {
			for (int i = 0; i < this.size(); i++)
			{
				if (this.get(i).compareTo(o2.get(i)) < 0)
				{
					return 1;
				} else if (this.get(i).compareTo(o2.get(i)) > 0)
				{
					return -1;
				}
			}	
			}
		return 0;
	}

}

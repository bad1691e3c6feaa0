package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.DataStar;
import zalvirio.structs.Pair;
import zalvirio.structs.ZalvirioID;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Buffer between a TripleStore and its SQProcessor: segment to that segment's stars in head
 * order. The segment layer fills it through add.
 */
public class TSBuffer extends TreeMap<Integer, TreeSet<DataStar>>
{
	Integer limit = 0;

	float partProcess = 0.7f;

	int size = 0;

	int currentSegment = 0;

	private StarQuery starQuery;

	private TripleStore tripleStore;

	/**
	 * Label to the constant values a star must hold on that label; null keeps every star.
	 */
	private TreeMap<Integer, TreeSet<String>> cnst_Arcs;

	/**
	 * The store's local data (segment to head to star), read by the segment layer.
	 */
	private TreeMap<Integer, TreeMap<ZalvirioID, DataStar>> data;

	public TSBuffer(int limit, Query query, StarQuery starQuery)
	{
		this.limit = limit;
		this.starQuery = starQuery;
	}

	public void settripleStore(TripleStore tripleStore)
	{
		this.tripleStore = tripleStore;
	}

	public void setData(TreeMap<Integer, TreeMap<ZalvirioID, DataStar>> data)
	{
		this.data = data;
	}

	public void setCurrentSegment(int segment)
	{
		this.currentSegment = segment;
	}

	public void add(DataStar star)
	{
		if (cnst_Arcs != null)
			for (Map.Entry<Integer, TreeSet<String>> e : cnst_Arcs.entrySet())
				for (String value : e.getValue())
					if (!star.arcs.containsKey(e.getKey())
							|| !star.arcs.get(e.getKey()).contains(new ZalvirioID(value, 0, 0, 'l')))
						return;
		star.setSource_SG(currentSegment);
		if (!containsKey(currentSegment))
			put(currentSegment, new TreeSet<DataStar>());
		if (get(currentSegment).add(star))
			size++;
	}

	public Boolean can_Add()
	{
		return size < limit;
	}

	public boolean is_Processable()
	{
		return ((float) size) / limit >= partProcess;
	}

	public Pair<Integer, DataStar> getFirstElement()
	{
		if (isEmpty())
			return null;
		return new Pair<Integer, DataStar>(firstKey(), firstEntry().getValue().first());
	}

	public void removeFirstElement()
	{
		if (isEmpty())
			return;
		firstEntry().getValue().pollFirst();
		if (firstEntry().getValue().isEmpty())
			remove(firstKey());
		size--;
	}

	public StarQuery getStarQuery()
	{
		return starQuery;
	}

	public void setStarQuery(StarQuery starQuery)
	{
		this.starQuery = starQuery;
	}

	public void setCnst_Arcs(TreeMap<Integer, TreeSet<String>> cnst_Arcs)
	{
		this.cnst_Arcs = cnst_Arcs;
	}

	@Override
	public void clear()
	{
		super.clear();
		size = 0;
	}
}

/*
 * Declares the calls a query level makes on its buffer: capacity and readiness checks, bulk
 * insertion of new edges, retrieval by segment and head or in buffer order, deletion by edge id,
 * and key collection.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Unified interface to deal with the different implementation of buffers
 */

public interface ProcessingBuffer {
	
	/**
	 * Whether another edge fits under the buffer's allocation.
	 */
	public Boolean can_Add();

	public void addAll(ArrayList<HyperEdge> hEdges);

	/**
	 * Adds the edges in res that extend hEdge.
	 */
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> res);
	
	public boolean isEmpty();
	
	/**
	 * Result is (segment, (head, edge)).
	 */
	Pair<Integer, Pair<ZalvirioID, HyperEdge>> getNextElement(Integer sg, ZalvirioID head);

	public boolean is_Processable();

	public void clear();
	
	public int getSize();
	
	public boolean contains(Integer sg, ZalvirioID head);

	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>> bfrToSave);

	public void addKey(Pair<compositKey, ArrayList> apply_agg);

	public void addSortKey(Pair<compositKey, compositKey> p);

	public void deleteHyperEdge(Integer id);

	public TreeMap<Integer, Pair<Integer, ZalvirioID>> getHyperEdges();

	public TripleStore getStore();

	/**
	 * Removes and returns the next edge as (segment, (head, edge)), or null when there is none.
	 */
	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> poll();
	
	
}

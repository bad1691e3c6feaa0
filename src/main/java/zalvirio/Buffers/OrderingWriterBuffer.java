/*
 * Collects pairs of composite keys in the order addSortKey receives them, using the ArrayList
 * itself as storage. getSize and can_Add both measure that list, so the capacity check counts
 * pairs against limit.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;

import java.util.ArrayList;
import java.util.TreeMap;

public class OrderingWriterBuffer extends ArrayList<Pair<compositKey,compositKey>> implements ProcessingBuffer {
	/**
	 * Fixed serialization id, because ArrayList is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	Integer limit = 0;

	float partProcess = 0.7f;

	float MaxAllocation = 1f;

	private int level;
	
	int current_tmpFile_Id = 1;

	public OrderingWriterBuffer(int limit) {
		this.limit = limit;
	}

	

	/**
	 * Counts stored pairs; with limit 10 this is true for sizes 0 to 9.
	 */
	public Boolean can_Add() {
		if (this.size() < this.limit * MaxAllocation)
			return true;
		return false;
	}

	public void addAll(ArrayList<HyperEdge> hEdges){
		
	}
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges){
		
	}
	public boolean isEmpty(){
		return false;
	}
	
	@Override
	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> getNextElement(Integer sg, ZalvirioID head) {
		return null;
	}



	@Override
	public boolean is_Processable() {
		return false;
	}



	@Override
	public void clear() {
		// Delegates to ArrayList.clear, which removes every stored pair.
		super.clear();
	}



	@Override
	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> poll() {
		return null;
	}



	@Override
	public int getSize() {
		// Reports the number of stored pairs.
		return this.size();
	}



	@Override
	public boolean contains(Integer sg, ZalvirioID head) {
		return false;
	}



	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>> bfrToSave) {
		
	}



	@Override
	public void addKey(Pair<compositKey, ArrayList> apply_agg) {
		
	}



	@Override
	public void addSortKey(Pair<compositKey, compositKey> p) {
		// Appends in arrival order; there is no sorting or removal of duplicates here.
		this.add(p);
		
	}



	@Override
	public void deleteHyperEdge(Integer id) {
		
	}



	@Override
	public TreeMap<Integer, Pair<Integer, ZalvirioID>> getHyperEdges() {
		return null;
	}



	@Override
	public TripleStore getStore() {
		return null;
	}

}

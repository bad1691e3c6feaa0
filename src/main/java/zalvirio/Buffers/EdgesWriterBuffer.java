/*
 * Holds hyper edges in a sorted set, with a capacity check that callers consult before adding.
 * Edges enter through addAll, linked to an optional parent edge, and leave through deleteHyperEdge
 * or clear. The other ProcessingBuffer members here do nothing, or return null or false.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

public class EdgesWriterBuffer extends TreeSet<HyperEdge> implements ProcessingBuffer {
    /*Size of the buffer*/
    Integer limit = 0;
    /*The part that we will start processing in overflowing*/
    float partProcess = 0.7f;
    /* Buffer should be full before the limit*/
    float MaxAllocation = 1.0f;

    private int level;
    int current_tmpFile_Id=1;

    public EdgesWriterBuffer(int limit,Integer level) {
        super();
        this.limit = limit;
        this.level = level;
    }

    @Override
    public Boolean can_Add() {
        // Example: with limit 100 and MaxAllocation 1.0 this is true while fewer than 100 edges
        // are held. add and addAll do not call it, so the bound holds only where callers test it
        // first.
        if (size() < (limit * MaxAllocation)){
            return  true;
        }else return false;
    }

    @Override
    public void addAll(ArrayList<HyperEdge> hEdges) {

    }

    @Override
    public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> res) {
        // Each edge is linked both ways to hEdge before insertion. With no hEdge, edges are added
        // unlinked, through the set's own addAll.
        if(hEdge != null){
            for(HyperEdge h : res){
                hEdge.addSuccessor(h);
                h.setPredecessor(hEdge);
                add(h);
            }
        }else {
            super.addAll(res);
        }
    }

    @Override
    public boolean isEmpty() {
        // Reports false whatever the set holds; getSize gives the real count.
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
        super.clear();
    }

    @Override
    public int getSize() {
        return size();
    }

    @Override
    public boolean contains(Integer sg, ZalvirioID head) {
        return false;
    }

    @Override
    public TreeMap<Integer, Pair<Integer, ZalvirioID>> getHyperEdges() {
        return null;
    }

    @Override
    public TripleStore getStore() {
        return null;
    }

    @Override
    public void addFromAnotherBfr(TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>> bfrToSave) {

    }

    @Override
    public Pair<Integer, Pair<ZalvirioID, HyperEdge>> poll() {
        return null;
    }

	@Override
	public void addKey(Pair<compositKey, ArrayList> apply_agg) {
		
	}

	@Override
	public void addSortKey(Pair<compositKey, compositKey> p) {
		
	}

	/**
	 * Prints the id, then removes through a probe edge that carries only that id, matching the
	 * edge the set's ordering treats as equal.
	 */
	@Override
	public void deleteHyperEdge(Integer id) {
		System.out.println(" delete Id : " + id );
		HyperEdge HE = new HyperEdge();
		HE.setId(id);
		remove(HE);

	}
}

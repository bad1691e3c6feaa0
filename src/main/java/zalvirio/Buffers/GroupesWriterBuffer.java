/*
 * Collects the aggregated groups that GrouperObjct.run hands to addKey, each a composite key with
 * its list of aggregate results, kept in arrival order. run checks can_Add before each group and
 * returns 0 once it turns false. Clearing this list therefore lets a later run call resume where
 * it paused. The hyper-edge members of ProcessingBuffer do nothing here.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;

import java.util.ArrayList;
import java.util.TreeMap;

public class GroupesWriterBuffer extends ArrayList<Pair<compositKey,ArrayList>> implements ProcessingBuffer {
    /*Size of the buffer*/
    Integer limit = 0;
    /*The part that we will start processing in overflowing*/
    float partProcess = 0.7f;
    /* Buffer should be full before the limit*/
    float MaxAllocation = 1.0f;

    private int level;
    int current_tmpFile_Id=1;

    public GroupesWriterBuffer(int limit) {
        super();

        this.limit = limit;

    }

    @Override
    public Boolean can_Add() {
        // Example: limit 3 with MaxAllocation 1.0 accepts while fewer than 3 groups are held, so
        // run adds 3 groups and then pauses.
        if (size() < (limit * MaxAllocation)){
            return  true;
        }else return false;
    }

    @Override
    public void addAll(ArrayList<HyperEdge> hEdges) {

    }

    @Override
    public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> res) {

    }

    @Override
    public boolean isEmpty() {
        // Reports false even when the list holds no groups; getSize gives the count.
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
		// Appends without checking capacity; only the caller's can_Add test bounds the list.
		add(apply_agg);
	}

	@Override
	public void addSortKey(Pair<compositKey, compositKey> p) {
		
	}

	@Override
	public void deleteHyperEdge(Integer id) {
		
	}
}

/*
 * Collects result rows into a map ordered by a composite sort key, and spills the map to numbered
 * temp files whenever it holds limit values, for an external merge sort. Rows arrive either as
 * hyperedges or as aggregate outputs mapped through the query's group-order mappings. Both paths
 * end in add(key, value). Each spill writes the map in key order as comma-separated lines to a
 * file named by current_tmpFile_Id, clears the map and bumps the id. After n spills, files 1 to n
 * hold sorted runs and the map holds the newest rows.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.query.ProjectParam;
import zalvirio.query.Query;
import zalvirio.query.VarParam;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.compositKey;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SortBuffer extends TreeMap<compositKey,ArrayList<compositKey>> implements ProcessingBuffer {

    private static int mp=0;
    Integer limit=0;
    float partProcess=0.7f;
    float MaxAllocation=1f;
    /**
     * Counts values, not distinct keys, held since the last spill; it is reset to 0 after each
     * flush.
     */
    int size=0;
    /**
     * Name of the next spill file; files numbered 1 up to this value minus one already exist.
     */
    private int current_tmpFile_Id = 1;
    boolean isAsc;
    private PhysicalPlan plan;
    private Query query;


    /**
     * Only this constructor sets the query and plan that add(HyperEdge) and addKey read.
     */
    public SortBuffer(int limit, Query q, PhysicalPlan plan, boolean isAsc) {
        this.limit=limit;
        this.isAsc=isAsc;
        this.plan=plan;
        this.query=q;
    }

    /**
     * The opts list is not kept, and query and plan stay null here.
     */
    public SortBuffer(ArrayList<Integer> opts, int limit, boolean isAsc) {
        this.limit=limit;
        this.isAsc=isAsc;
    }

    /**
     * True once size reaches limit, so with a limit of 3 the fourth add spills the three held
     * values before storing the fourth.
     */
    Boolean is_Full(){

        if(size>= limit){
            return true;
        }
        return false;
    }

    @Override
    public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
        // With a parent edge, each child is linked both ways before it is buffered; an IOException
        // from a spill is rethrown unchecked.
        if(hEdge!=null) {
            for (HyperEdge h : hEdges) {
                hEdge.addSuccessor(h);
                h.setPredecessor(hEdge);
                try {
                    this.add(h);

                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        else{
            for (HyperEdge h : hEdges) {
                try {
                    this.add(h);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    @Override
    public void addAll(ArrayList<HyperEdge> hEdges) {

    }

    @Override
    public Pair<Integer, Pair<ZalvirioID,HyperEdge>> getNextElement(Integer sg, ZalvirioID head) {
        return null;
    }

    @Override
    public boolean is_Processable() {
        return false;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public boolean contains(Integer sg, ZalvirioID head) {
        return false;
    }

    @Override
    public void addFromAnotherBfr(TreeMap<Integer, TreeMap<ZalvirioID,ArrayList<HyperEdge>>> bfrToSave) {

    }

    public void add(HyperEdge hyperEdge) throws IOException {

        ArrayList<ZalvirioID> keys = new ArrayList<ZalvirioID>();
        // Key fields follow the query's ordering variables in order, each resolved against the
        // plan.
        for(ProjectParam  varP : query.getOrderingVars().getT()){
            VarParam var = (VarParam) varP;
            ZalvirioID id = hyperEdge.getValue(var.getValue(), plan);
            keys.add(id);
        }
        compositKey key = new compositKey(keys, isAsc);

        ArrayList<ZalvirioID> values = new ArrayList<ZalvirioID>();
        // The value holds the projected variables that are not ordering variables.
        for(ProjectParam  var : query.getProjectNotOrderingParams()){
            ZalvirioID id = hyperEdge.getValue(var.getValue(), plan);
            values.add(id);
        }
        compositKey value = new compositKey(values);

        this.add(key,value);
    }


    @Override
    public Pair<Integer, Pair<ZalvirioID,HyperEdge>> poll() {
        return null;
    }


    @Override
    public void addKey(Pair<compositKey, ArrayList> aggOutput) {
        ArrayList<ZalvirioID> keys = new ArrayList<ZalvirioID>();
        ArrayList<ZalvirioID> values = new ArrayList<ZalvirioID>();

        // get the keys
        if (!query.getMappingsGroupOrderKeys().isEmpty()) {
            for (Pair<Boolean, Integer> x : query.getMappingsGroupOrderKeys()) {
                // A true flag takes the field from the aggregate's key at the given index; a false
                // flag wraps the aggregate result at that index.
                if (x.getT()) {
                    keys.add(aggOutput.getT().get(x.getU()));

                } else {
                    keys.add(new ZalvirioID(aggOutput.getU().get(x.getU())));
                }
            }
        }

        // get the values
        if (!query.getMappingsGroupOrderValues().isEmpty()) {
            for (Pair<Boolean, Integer> x : query.getMappingsGroupOrderValues()) {
                if (x.getT()) {
                    values.add(aggOutput.getT().get(x.getU()));

                } else {
                    values.add(new ZalvirioID(aggOutput.getU().get(x.getU())));
                }
            }
        }

        // Both key and value may be empty when the matching mapping list is empty.
        compositKey key = new compositKey(keys, isAsc);
        compositKey value = new compositKey(values);

        try {
            this.add(key,value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void add(compositKey key,compositKey value) throws IOException{
        // The spill happens before inserting, so the new value always lands in the freshly cleared
        // map.
        if(is_Full()) {
            flush();
            this.size=0;
        }
        // An equal key appends to its list, keeping every duplicate row.
        if(this.containsKey(key)){
            this.get(key).add(value);
            this.size++;
        }
        else{
            ArrayList<compositKey> values =new ArrayList<compositKey>();
            values.add(value);
            this.put(key, values);
            this.size++;
        }
    }

    // writes the sorted contents to a temp file named after its id and empties the buffer
    private void flush() throws IOException{
        // The file is created in the working directory under its bare number.
        BufferedWriter bfr = new BufferedWriter(new FileWriter(Integer.toString(current_tmpFile_Id)));
        try {
            for(Map.Entry<compositKey, ArrayList<compositKey>> e : this.entrySet()){
                for(compositKey x : e.getValue()){
                    bfr.write(e.getKey().toString()+","+x.toString()+"\n");
                }
            }
            // The map is cleared only after every line is written; if a write throws, the map and
            // the id stay unchanged.
            this.clear();
            bfr.flush();
        } finally {
            bfr.close();
        }
        current_tmpFile_Id++; // move to the next file
    }

    @Override
    public Boolean can_Add() {
        return true;
    }

    public int getCurrent_tmpFile_Id() {
        return current_tmpFile_Id;
    }

    /**
     * Changing this shifts which numbered files later spills overwrite.
     */
    public void setCurrent_tmpFile_Id(int current_tmpFile_Id) {
        this.current_tmpFile_Id = current_tmpFile_Id;
    }

    @Override
    public void addSortKey(Pair<compositKey, compositKey> p) {

    }


    @Override
    public void deleteHyperEdge(Integer id) {

    }

    @Override
    public TreeMap<Integer,Pair<Integer,ZalvirioID>> getHyperEdges() {
        return null;
    }

    @Override
    public TripleStore getStore() {
        return null;
    }

}

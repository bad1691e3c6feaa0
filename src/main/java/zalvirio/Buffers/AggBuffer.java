/*
 * Collects hyper edges, aggregates them per grouping key in a sorted map, and spills that map to
 * numbered files when a size counter reaches the limit. add(HyperEdge) only stages an edge in the
 * edges set. aggregateVerified then turns each staged edge into a composite key built from the
 * grouping variables and a composite value built from the aggregated variables. It merges each
 * pair into the map through add(key, value) and Aggregate. Each flush writes the whole map to a
 * file named by the current id, then clears the map and bumps the id, so the grouper can later
 * open files 1 to id-1 and merge them with what is left in memory.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.query.FuncParam;
import zalvirio.query.ProjectParam;
import zalvirio.query.Query;
import zalvirio.query.VarParam;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.compositKey;
import zalvirio.structs.compositValue;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class AggBuffer extends TreeMap<compositKey,compositValue> implements ProcessingBuffer {

    /*TreeSet to implement the buffer*/
    TreeSet<HyperEdge> edges = new TreeSet<>();
    Query query;
    private static int mp = 0;
    /**
     * Operator code per aggregated column, in projection order and parallel with AggVars;
     * Aggregate reads it by index to pick how column i of two values is merged.
     */
    private ArrayList<Integer> AggOperators ;
    ArrayList<String> AggVars;
    /*Size of the buffer*/
    Integer limit = 0;
    /*The part that we will start processing in overflowing*/
    float partProcess = 0.7f;
    /* Buffer should be full before the limit*/
    float MaxAllocation = 1.0f;
    /*Current size of the buffer*/
    int size = 0;
    /**
     * Number used as the name of the next spill file; it starts at 1 and flush increments it after
     * each write, so files 1 up to this value minus one exist.
     */
    int current_tmpFile_Id=1;
    LinkedList<ProjectParam> groupingVars;
    LinkedList<ProjectParam> projectParams;
    private PhysicalPlan plan;
    /**
     * One type code per grouping variable first, then one per aggregate, in the order the
     * constructor walks them.
     */
    private ArrayList<Integer> types;

    public ArrayList<Integer> getTypes() {
        return types;
    }

    public void setTypes(ArrayList<Integer> types) {
        this.types = types;
    }

    public AggBuffer(int limit, LinkedList<ProjectParam> groupingVars,LinkedList<ProjectParam> projectParams,Query query,PhysicalPlan p) {
        this.limit = limit;
        this.groupingVars = groupingVars;
        this.projectParams = projectParams;
        this.plan = p;
        types = new ArrayList<>();
        AggOperators = new ArrayList<>();
        AggVars = new ArrayList<>();
        this.query = query;
        // Grouping variables fill the front of types, so key columns come before aggregate
        // columns.
        for (ProjectParam varP : groupingVars) {
            String var =varP.getValue();
            types.add(typeCode(query.getVarsTypes().get(var).charAt(0)));
        }
        // Only function projections add an operator. The codes are avg 0, sum 1, count 2, max 3
        // and min 4, and a function name outside these five adds nothing. Each added operator also
        // adds its first argument's name to AggVars and that argument's type code to types.
        for(ProjectParam projectParam : projectParams){
            if (projectParam.getType() == 'f'){
                switch (((FuncParam) projectParam).getFunctionName()){
                    case "sum" :
                        AggOperators.add(1);
                        AggVars.add(((FuncParam) projectParam).getParamsList().getFirst().getValue());
                        types.add(typeCode(query.getVarsTypes().get(((VarParam) ((FuncParam) projectParam).getParamsList().getFirst()).getValue()).charAt(0)));
                        break;
                    case "avg" :
                        AggOperators.add(0);
                        AggVars.add(((FuncParam) projectParam).getParamsList().getFirst().getValue());
                        types.add(typeCode(query.getVarsTypes().get(((VarParam) ((FuncParam) projectParam).getParamsList().getFirst()).getValue()).charAt(0)));
                        break;
                    case "max" :
                        AggOperators.add(3);
                        AggVars.add(((FuncParam) projectParam).getParamsList().getFirst().getValue());
                        types.add(typeCode(query.getVarsTypes().get(((VarParam) ((FuncParam) projectParam).getParamsList().getFirst()).getValue()).charAt(0)));
                        break;
                    case "min" :
                        AggOperators.add(4);
                        AggVars.add(((FuncParam) projectParam).getParamsList().getFirst().getValue());
                        types.add(typeCode(query.getVarsTypes().get(((VarParam) ((FuncParam) projectParam).getParamsList().getFirst()).getValue()).charAt(0)));
                        break;
                    case "count" :
                        AggOperators.add(2);
                        AggVars.add(((FuncParam) projectParam).getParamsList().getFirst().getValue());
                        types.add(typeCode(query.getVarsTypes().get(((VarParam) ((FuncParam) projectParam).getParamsList().getFirst()).getValue()).charAt(0)));
                        break;
                }
            }
            System.out.println("test " + projectParam);
        }
    }


    /**
     * Maps the first letter of a type to a code: d 3, f 2, i 1, l 0, s 4; any other letter also
     * falls back to 4.
     */
    private Integer typeCode(char c) {
        switch (c){
            case 'd' :
                return 3;
            case 'f' :
                return 2;
            case 'i' :
                return 1;
            case 'l' :
                return 0;
            case 's' :
                return 4;
        }
        return 4;
    }

    /**
     * Builds a buffer from a ready operator list and a limit only; the query, plan, grouping
     * variables, aggregated variables and types are not set here.
     */
    public AggBuffer(ArrayList<Integer> aggOperators, int limit) {
        this.limit = limit;
        this.AggOperators = aggOperators;
    }

    @Override
    public Boolean can_Add() {
        // Never refuses input, because overflow is handled inside add by spilling the map to a
        // file.
        return true;
    }

    public void add(HyperEdge hyperEdge) throws IOException {
        // Goes into the edges set only; aggregateVerified feeds the aggregation map once the
        // filters have run.
        edges.add(hyperEdge);
    }

    /* Aggregates the edges that the filters left, then lets them go */
    public void aggregateVerified() {
        // An IOException from a spill surfaces as UncheckedIOException; edges then stays
        // uncleared, since clear runs only after the loop ends.
        try {
            for (HyperEdge h : edges)
                addVerified(h);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        edges.clear();
    }

    /**
     * The key holds one id per grouping variable and the value one id per aggregated variable,
     * both read from the edge through the plan, in list order.
     */
    public void addVerified(HyperEdge hyperEdge) throws IOException {
        ArrayList<ZalvirioID> keys = new ArrayList<>();
        for (ProjectParam varP : groupingVars) {
            String var =varP.getValue();
            ZalvirioID id = hyperEdge.getValue(var,plan);
            keys.add(id);
            }
        compositKey key = new compositKey(keys);
        ArrayList<ZalvirioID> values = new ArrayList<>();
        for (String var :AggVars){
            ZalvirioID id = hyperEdge.getValue(var,plan);
            values.add(id);
        }
        compositValue value = new compositValue(values,AggOperators);
        add(key, value);
    }

     /**
      * Compares the running size counter, not the number of map entries, with limit.
      */
     Boolean is_Full(){
        if (size >= limit){
            return true;
        }else return false;
    }

    /* Writes the buffer to a temporary file when it is full, then merges the value into its key */
    public void add(compositKey key, compositValue value) throws IOException {
            // The check runs before insertion, so the map can pass the limit by one entry.
            // Example: with limit 10, key size 2 and value size 3, two new keys bring size to 10;
            // the third add spills both to a file and restarts from 0.
            if(is_Full()){
                flush();
                size=0;
            }
            // For an existing key the old value's size is taken off and the merged size added
            // back, so size follows the value's growth and the key is not counted again.
            if (containsKey(key)){
                size -= get(key).getSize();
                put(key,Aggregate(get(key),value));
                size += get(key).getSize() ;
            }else {
                // Aggregate with null returns the incoming value itself, so the first value for a
                // key is stored as is.
                put(key,Aggregate(null,value));
                size += key.size() + get(key).getSize();
            }
        }

    private void flush() throws IOException {
        BufferedWriter bfr = new BufferedWriter(new FileWriter(Integer.toString(current_tmpFile_Id)));
        try {
            // TreeMap iterates in key order, so each spill file is sorted by key; the grouper's
            // merge takes the smallest head key across files one line at a time.
            for (Map.Entry<compositKey,compositValue> e :entrySet()){
                String line = e.getKey().toString() + "," + e.getValue().toString()+"\n";
                bfr.write(line);
            }
            // The map is cleared only after every line is written. If a write fails, the map
            // stays, the writer is closed in finally and the id does not advance.
            clear();
            bfr.flush();
        } finally {
            bfr.close();
        }
        current_tmpFile_Id++;
    }

    /**
     * this method will return the aggregation of the two composite values
     * @param value1
     * @param value2
     * @return value1 merged with value2, or value2 if value1 is null
     */
    public compositValue Aggregate(compositValue value1, compositValue value2) {
        // value1 is changed in place and returned. Example: operators [1, 0] add value2's column 0
        // as a sum and its column 1 as an average into value1. Codes 5 and 6 are never set by the
        // query constructor but can come from the list constructor or setAggOperators; any other
        // code leaves its column unchanged.
        if(value1 != null){
            for(int i = 0 ; i < AggOperators.size();i++){
                switch (AggOperators.get(i)){
                    case 0:
                        value1.addAvgValue(i,value2);
                        break;
                    case 1:
                        value1.addSumValue(i,value2);
                        break;
                    case 2:
                        value1.addCountValue(i,value2);
                        break;
                    case 3:
                        value1.addMaxValue(i,value2);
                        break;
                    case 4:
                        value1.addMinValue(i,value2);
                        break;
                    case 5:
                        value1.addDstctSumValue(i,value2);
                        break;
                    case 6:
                        value1.addDstctCount(i,value2);
                        break;
                }
            }
            return value1;
        }else return value2;

    }

    @Override
    public void addAll(ArrayList<HyperEdge> hEdges) {

    }

    @Override
    public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
        // Each edge is linked both ways to hEdge before it is staged; with no hEdge, edges are
        // staged unlinked. An IOException is printed and the loop moves on to the next edge.
        if(hEdge != null){
            for(HyperEdge h : hEdges){
                hEdge.addSuccessor(h);
                h.setPredecessor(hEdge);
                try {
                    add(h);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else for(HyperEdge h : hEdges){
        try {
            add(h);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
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
    public int getSize() {
        // Returns the aggregation size counter, not the entry count and not the number of staged
        // edges.
        return size;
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

    public ArrayList<Integer> getAggOperators() {
        return AggOperators;
    }

    public void setAggOperators(ArrayList<Integer> aggOperators) {
        AggOperators = aggOperators;
    }

    public int getCurrent_tmpFile_Id() {
        return current_tmpFile_Id;
    }

    public void setCurrent_tmpFile_Id(int current_tmpFile_Id) {
        this.current_tmpFile_Id = current_tmpFile_Id;
    }

	@Override
	public void addKey(Pair<compositKey, ArrayList> apply_agg) {
		
	}

	@Override
	public void addSortKey(Pair<compositKey, compositKey> p) {
		
		
	}

	@Override
	public void deleteHyperEdge(Integer id) {
		// The probe carries only the id, so it removes the staged edge that the set's ordering
		// treats as equal to it; aggregated entries in the map are not touched.
		HyperEdge he = new HyperEdge();
		he.setId(id);
		edges.remove(he);
		
	}

}

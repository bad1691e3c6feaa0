package zalvirio.structs;

import java.io.Serializable;
import java.util.ArrayList;

public class HyperEdge implements Comparable, Serializable  {

    private Integer id;
    
    /**
     * parent node labeled by the bounds
     */
    private HyperEdge predecessor = null;
    
    /**
     * Translations of the pattern
     * variablesandnodes[i] = the node from graph assigned to variable[i]
     */
    private ArrayList<ZalvirioID> nodeList;
    
    /**
     * list of successor of this HyperEdge:
     * It should not be mapped to predecessor match.
     */
    private ArrayList<HyperEdge> succesors;
    
    
    static int lastId = 0;
    
    
    /**
     * Only this constructor draws an id, and compareTo needs both ids set, so edges that will be
     * ordered must be built here.
     */
    public HyperEdge() {
        nodeList = new ArrayList<>();
        this.setSuccesors(new ArrayList<HyperEdge>());
        setId(generateNewID());
    }
    
    public HyperEdge(ArrayList<ZalvirioID> nodeList,  ArrayList<HyperEdge> succesors) {
    	this.nodeList = nodeList;
        this.setSuccesors(succesors);
    }
    
    /**
     * Returns the counter from before the increment, so ids start at 0: the first call gives 0,
     * the second gives 1.
     */
    private static Integer generateNewID() {
		lastId++;
		return new Integer(lastId-1);
	}
    
    public void addMapping(ZalvirioID n){
        nodeList.add(n);
    }
    
    /**
     * add successors to this hyperEdge (its corresponding dual)
     * For exemple for the query A-prop1->B-prop2->C 
     * graph one is A(1)-propr1->B(2)-propr2->C(10) and graph 2 is A(2)-propr1->B(4)-propr2->C(20)
     * the path of graph 1 is (1,2,10) with criteria variable(C<10) and path graph 2 is (2,4,20) with criteria variable(C<10)
     * graph one (1,2,10) will be parent for graph 2
     * (2,4,20)
     * @param h
     */
    public void addSuccessor(HyperEdge h){
        succesors.add(h);
    }
    @Override
    public HyperEdge clone() {
        // The copy gets a new id, empty successors and no predecessor; only the node list is
        // copied, and the copy shares its elements.
        HyperEdge hed = new HyperEdge();
        hed.nodeList = (ArrayList<ZalvirioID>) this.nodeList.clone();
        return hed;
    }
    
    /**
     * Equality looks only at node lists, so edges with different ids or predecessors can still be
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        HyperEdge other = (HyperEdge) obj;
        if (this.nodeList == null) {
            if (other.nodeList != null)
                return false;
        } else if (!this.nodeList.equals(other.nodeList))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        if (predecessor!=null && ! succesors.isEmpty())
            return "\n[predecessor =" + predecessor + ", nodeList=" + nodeList + ", succesors=" + succesors + "]";
        else return " " +
                " nodeList=" + nodeList + "]";
    }
    
    /**
     * Prints node lists from the root of the predecessor chain down to this edge, separated by
     * commas.
     */
    public String PrintPred() {
        if (this.predecessor!=null )
            return this.predecessor.PrintPred() + "," +nodeList;
        else
        		return nodeList.toString();

    }

	public ArrayList<ZalvirioID> getNodeList() {
		return nodeList;
	}
	
	public void setNodeList(ArrayList<ZalvirioID> nodeList) {
		this.nodeList = nodeList;
	}
	
	public HyperEdge getPredecessor() {
		return predecessor;
	}
	public void setPredecessor(HyperEdge predecessor) {
		this.predecessor = predecessor;
	}
	public ArrayList<HyperEdge> getSuccesors() {
		return succesors;
	}
	public void setSuccesors(ArrayList<HyperEdge> succesors) {
		this.succesors = succesors;
	}
	
	
	
	
    /**
     * Obtain a value of a specific node from variable (?var) to the node ?var in the sequence (set1)
     * @param var
     * @return
     */
    public ZalvirioID getValue(String var,PhysicalPlan plan) {

        /* We get the predecessor where this value is located*/
    		HyperEdge tmpEdge = this;
    		
        Pair<Integer,Integer> neededlevel = plan.findLevelHyperEdge(var);
        // Steps back one predecessor per level, from the last level down to the variable's level;
        // with 3 levels and the variable at level 0, it steps back twice.
        for(int i = plan.getStarQueriesLevels().size()-1 ; i >neededlevel.getT() ;i--){
            if(tmpEdge !=null){
                tmpEdge = tmpEdge.getPredecessor();
            }
        }
        
        // Null when the chain ends before that level; otherwise the node at the variable's
        // position in that level.
        if(tmpEdge !=null){
            return tmpEdge.getNodeList().get(neededlevel.getU());
        }
        return null;
    }
    
    
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public int compareTo(Object o) {
		 return id.compareTo(((HyperEdge)o).id);
	}
}

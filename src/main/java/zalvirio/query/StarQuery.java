/*
 * Represents one star of a decomposed query: a head node, the edges leaving it as QueryNodeEdge
 * pairs, its variables, bit-set signatures, and the neighbouring stars reached through each arc
 * id. Stars are ordered by head and then by direction, outgoing before incoming, and neighbours
 * are kept in TreeSets under that order. getbounds turns a filter that the query holds for the
 * head into lower and upper Bound objects. ExtractpredicateSet must run before getpredicateSet
 * returns anything but null.
 */
package zalvirio.query;

import zalvirio.structs.Bound;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.PredicatesSet;
import zalvirio.structs.QDAG_BitSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

// this is class is used for the query decomposition
public class StarQuery implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;
	private TreeMap<Integer, TreeSet<StarQuery>> neighbors;
	PredicatesSet predicates;
	private QDAG_BitSet signature;
	private QDAG_BitSet nodeSignature;
	private String head;
	private ArrayList<QueryNodeEdge> edges;
	private TreeSet<String> variables;
	private boolean isOut;
	private Integer headId;
	/**
	 * Passed to every ZalvirioID bound built in getbounds.
	 */
	private char headType='i';

	public StarQuery()
	{
		super();
		this.edges = new ArrayList<QueryNodeEdge>();
		this.variables = new TreeSet<String>();
		this.neighbors = new TreeMap<Integer, TreeSet<StarQuery>>();
	}
	/**
	 * Sets one bit per edge label, so two edges with the same label set a single bit.
	 */
	public QDAG_BitSet getPredicatesSignature(){
		QDAG_BitSet bs=new QDAG_BitSet();
		for(QueryNodeEdge e:edges)
		{
			bs.set(e.getEdgeLabel());
		}
		return bs;
	}
	/**
	 * Keeps the given list and set by reference and leaves neighbors null, so addNeighbor needs
	 * setNeighbors to have been called first.
	 */
	public StarQuery(String head, ArrayList<QueryNodeEdge> edges, TreeSet<String> variables,
						TreeMap<String, Integer> invertIndex)
	{
		super();
		this.head = head;
		this.edges = edges;
		this.variables = variables;

	}

	/**
	 * Replaces any existing signature with a fresh bit set sized l.
	 */
	public void setSignatureLenght(int l)
	{
		this.signature = new QDAG_BitSet(l);	
	}
	
	public void setNodeSignatureLenght(int l)
	{
		this.nodeSignature = new QDAG_BitSet(l);	
		
	}

	public void addNoeud(QueryNodeEdge node)
	{
		this.edges.add(node);
	}

	public TreeSet<String> getVariables()
	{
		return this.variables;
	}

	public void setVariables( TreeSet<String> variables)
	{
		this.variables = variables;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// equals looks only at edges and head, while compareTo looks at head and isOut.
		if (getClass() != obj.getClass())
			return false;
		StarQuery other = (StarQuery) obj;
		if (edges == null)
		{
			if (other.edges != null)
				return false;
		} else if (!edges.equals(other.edges))
			return false;
		if (head == null)
		{
			if (other.head != null)
				return false;
		} else if (!head.equals(other.head))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		String sout;
		if (this.isOut)
			sout = "-->";
		else
			sout = "<--";

		return "[" + head + "," + sout + "]";
	}

	public String getHead()
	{
		return head;
	}

	public ArrayList<QueryNodeEdge> getEdges()
	{
		return edges;
	}

	public void setHead(String i)
	{
		this.head = i;
	}

	public void setEdges(ArrayList<QueryNodeEdge> edges)
	{
		this.edges = edges;
	}

	/**
	 * Collects the labels of edges that end in a variable (a node label starting with '?') whose
	 * entry in the plan has getU().getT() greater than i; edges to constant nodes are never
	 * returned.
	 */
	public ArrayList<Integer> Get_Not_yet_Instanciated_Edges(PhysicalPlan plan, int i)
	{
		ArrayList<Integer> res = new ArrayList<Integer>();
		for (QueryNodeEdge qnedge : edges)
		{
			if (qnedge.getNodeLabel().startsWith("?"))
			{
				if (plan.getVariables().get(qnedge.getNodeLabel()).getU().getT() > i)
				{
					res.add(qnedge.getEdgeLabel());
				}
			}

		}
		return res;
	}

	public void setBooleanVariables(boolean b, PhysicalPlan plan)
	{
		for (String var : variables)
		{
			plan.getVariables().get(var).setT(b);
		}

	}

	public boolean isOut()
	{
		return isOut;
	}

	public void setOut(boolean isOut)
	{
		this.isOut = isOut;
	}

	
	public QDAG_BitSet getSignature()
	{
		return signature;
	}
	

	public QDAG_BitSet getNodeSignature() {
		return nodeSignature;
	}

	
	public void setSignature(QDAG_BitSet signature)
	{
		this.signature = signature;
	}

	public TreeMap<Integer, TreeSet<StarQuery>> getNeighbors()
	{
		return neighbors;
	}

	public void setNeighbors(TreeMap<Integer, TreeSet<StarQuery>> neighbors)
	{
		this.neighbors = neighbors;
	}

	@Override
	public int compareTo(Object o)
	{
		StarQuery sq = (StarQuery) o;
		
		
		// Same head: an outgoing star sorts before an incoming one, so a head can appear at most
		// twice in a TreeSet, once per direction.
		if(this.head.equals(sq.head))
		{
			if(this.isOut)
			{
				if(sq.isOut)return 0;
				else return -1;
			}
			else
			{
				if(sq.isOut)return +1;
				else return 0;
			}
		}
		return this.head.compareTo(sq.head);
	}
	/**
	 * Unboxes headId, so it throws NullPointerException until SetHeadId has been given a non-null
	 * value.
	 */
	public int getHeadId()
	{
		
		return headId;
	}

	public void SetHeadId(Integer HeadId) {
		this.headId = HeadId;
	}
	/**
	 * return the ArcId between the head and a variable if this arc exists. -1
	 * if not.
	 * 
	 * @param node
	 *            variable
	 */
	public int getArcID(String node)
	{
		int arc=-1;
		// No break: with several edges to the same node the last one's label wins, e.g. edges
		// (3,?x) then (5,?x) give 5.
		for (QueryNodeEdge i : this.edges)
		{
			if (i.getNodeLabel().equals(node))
			{
				
				arc=i.getEdgeLabel();
			}
		}
		return arc;
	}
	
	
	/**
	 * add a neighbor for this core. The neighbor is accessed by the arcid 'arc'
	 * @param arc
	 * @param s2
	 */
	public void addNeighbor(Integer arc,StarQuery s2)
	{
		// The TreeSet uses compareTo, so adding a star with the same head and direction as one
		// already under arc is ignored.
		if(neighbors.containsKey(arc))
		{
			neighbors.get(arc).add(s2);
		}
		else
		{
			TreeSet<StarQuery> tsq=new TreeSet<>();
			tsq.add(s2);
			neighbors.put(arc,tsq);
		}
	}
	
	/**
	 * return the predicate set built by ExtractpredicateSet.
	 * 
	 */
	public PredicatesSet getpredicateSet()
	{
		return this.predicates;
	}
	
	/**
	 * build a PredicateSet from the edge labels of this star.
	 */
	public void ExtractpredicateSet()
	{
		// Rebuilds the set from scratch on each call, so later edge changes need another call.
		predicates=new PredicatesSet();
		for(QueryNodeEdge x : this.edges)
		{
			predicates.add(x.getEdgeLabel());
		}
	}
	
	
	public Pair<Bound,Bound> getbounds(Query query){
		Pair<Bound,Bound> bnds=null;
		
		// The filter entry's getT() is an operator code, and its getU() holds the values:
		// getU().getT() is the only or upper value, and getU().getU() is the lower one. The pair's
		// first item is the lower bound and its second the upper, with null where the range is
		// open. A head without a filter, or a code outside 1 to 8, gives null.
		if(query.filtersMethods.containsKey(this.head))
		{
			switch(query.filtersMethods.get(this.head).getT()){
				case 1:
				bnds=new Pair<Bound,Bound>(null,new Bound("<",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)));
				
				break;
				case 2 :bnds=new Pair<Bound,Bound>(null,new Bound("<=",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)));
				
				break;
				case 3 :bnds=new Pair<Bound,Bound>(new Bound(">",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)),null);
				
				break;
				// Example: code 4 with getU() = (100, 10) gives the range > 10 and < 100.
				case 4 :bnds=new Pair<Bound,Bound>(new Bound(">",new ZalvirioID(query.filtersMethods.get(this.head).getU().getU(),0,0,this.headType)),
												   new Bound("<",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)));
				
				break;
				case 5:bnds=new Pair<Bound,Bound>(new Bound(">",new ZalvirioID(query.filtersMethods.get(this.head).getU().getU(),0,0,this.headType)),
					   new Bound("<=",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)));
	
	       	break;
				case 6:bnds=new Pair<Bound,Bound>(new Bound(">=",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)),null);
				
				break;
				case 7:bnds=new Pair<Bound,Bound>(new Bound(">=",new ZalvirioID(query.filtersMethods.get(this.head).getU().getU(),0,0,this.headType)),
												   new Bound("<",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)));
				
				break;
				case 8 :bnds=new Pair<Bound,Bound>(new Bound(">=",new ZalvirioID(query.filtersMethods.get(this.head).getU().getU(),0,0,this.headType)),
						   new Bound("<=",new ZalvirioID(query.filtersMethods.get(this.head).getU().getT(),0,0,this.headType)));
				
				break;
			}				
		}
		return bnds;
			
			
	}
	
}

/*
 * Builds a small random labelled graph for tests, giving each query variable or constant candidate
 * node ids plus in- and out-segment ids. Each declared dependency adds one arc from every source
 * node to a randomly chosen node of the target, and that arc is recorded in both a forward and a
 * backward index. generate_candidates must run for a dependency's target before its source,
 * because arcs pick from the target's existing candidates. The star views then group each node's
 * arcs, with the segment ids of the head and its neighbours, by the head's segment. Static
 * counters are not part of the serialised state.
 */
package zalvirio.test;

import zalvirio.structs.DataStar;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

public class syntGraph implements Serializable {
	/**
	 * Maps a node id to a predicate and then to a set of target ids; the set collapses repeated
	 * arcs.
	 */
	public TreeMap<Long,TreeMap<Integer,TreeSet<Long>>> forwardEdges = new TreeMap<>();
	/**
	 * Mirrors forwardEdges keyed by the arc target, and is filled in the same step as
	 * forwardEdges.
	 */
	public TreeMap<Long,TreeMap<Integer,TreeSet<Long>>> backwardEdges = new TreeMap<>();
	/**
	 * Maps the name of a variable or constant to the node ids generated for it.
	 */
	public TreeMap<String,TreeSet<Long>> nodes_candidates = new TreeMap<>();
	/**
	 * Maps a source name to (target name, predicate) pairs, which decide the arcs that
	 * generate_candidates adds.
	 */
	public TreeMap<String,ArrayList<Pair<String,Integer>>> dependecies;
	/**
	 * Maps a node id to its (in-segment, out-segment); 0 means no segment on that side.
	 */
	public TreeMap<Long, Pair<Integer, Integer>> node_segments = new TreeMap<>();
	/**
	 * Holds the next id for variable nodes; constants use their parsed value and leave it
	 * unchanged.
	 */
	Long current_id=1l;
	/**
	 * Holds the first segment id for the next generate_candidates call.
	 */
	int current_sg_id=1;
	/**
	 * Collects every segment id handed out, including 0 when a side has no segments.
	 */
	private TreeSet<Integer> segments = new TreeSet<>();
	private int id;
	
	
	public syntGraph(int id,TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies) {
		super();
		this.dependecies = dependecies;
		this.id=id;
	}
	
	
	/**
	 * These round-robin counters are shared by all instances and reset at the start of each
	 * generate_candidates call.
	 */
	static int tmp_in_sg=0;
	static int tmp_out_sg=0;
	public void generate_candidates(String var, int nb_nodes, int nbOutSg,int nbInSg) {
		
		TreeSet<Long> nodes=new TreeSet<>();
		nodes_candidates.put(var, nodes);
		tmp_in_sg=0;
		tmp_out_sg=0;
		System.out.println(var);
		if (var.startsWith("?")){
			// Node ids run from current_id to current_id+nb_nodes-1, with in-segments drawn from
			// nbInSg ids starting at current_sg_id and out-segments from the nbOutSg ids after
			// those. With current_sg_id 3, nbInSg 1 and nbOutSg 1, the node gets segments (3,4)
			// and current_sg_id then moves to 5.
			for (Long node=current_id;node<current_id+nb_nodes;node++){
				nodes_candidates.get(var).add(node);
				Integer insg=get_next_Sg_in(current_sg_id,nbInSg);
				Integer outsg=get_next_Sg_out(current_sg_id+nbInSg,nbOutSg);
				segments.add(insg);
				segments.add(outsg);
				add_segments(node,insg,outsg);
				
				if (dependecies.containsKey(var))
				for (Pair<String, Integer> entry : dependecies.get(var)) {
					
					// The target must already have candidates: an unknown name gives null here,
					// and selectNodeRandomly then throws.
					TreeSet<Long> rangeNodes= nodes_candidates.get(entry.getT());
					Long node2=selectNodeRandomly(rangeNodes);
					// The arc goes into both indexes so the forward and backward stars agree.
					addarc(forwardEdges,node,node2,entry.getU());
					addarc(backwardEdges,node2,node,entry.getU());
				}
			}
			
			current_sg_id+=nbInSg+nbOutSg;
			current_id=current_id+nb_nodes;
		}else{
			// it is a constant
			Long node=Long.parseLong(var);
			Integer insg=get_next_Sg_in(current_sg_id,nbInSg);
			Integer outsg=get_next_Sg_out(current_sg_id+nbInSg,nbOutSg);
			nodes_candidates.get(var).add(node);
			segments.add(insg);
			segments.add(outsg);
			add_segments(node,insg,outsg);
			
			if (dependecies.containsKey(var))
			for (Pair<String, Integer> entry : dependecies.get(var)) {
				
				TreeSet<Long> rangeNodes= nodes_candidates.get(entry.getT());
				Long node2=selectNodeRandomly(rangeNodes);
				
				addarc(forwardEdges,node,node2,entry.getU());
				addarc(backwardEdges,node2,node,entry.getU());
			}
			current_sg_id+=nbInSg+nbOutSg;
		}
	}

	private void add_segments(Long node, Integer insg, Integer outsg) {
		node_segments.put(node, new Pair<>(insg, outsg));
	}

	public static Integer get_next_Sg_in(int first , int nbSg){
		if (nbSg==0) return 0;
		// Cycles through first..first+nbSg-1, so with nbSg 2 successive calls give first, first+1,
		// first; it returns 0 when nbSg is 0.
		return   first + tmp_in_sg++ % nbSg;
	}
	
	public static Integer get_next_Sg_out(int first , int nbSg){
		if (nbSg==0) return 0;
		// Uses the same round robin with its own counter, for out-segments.
		return  first + tmp_out_sg++ % nbSg;
	}


	private static Long selectNodeRandomly(TreeSet<Long> rangeNodes) {
        Random rand = new Random();
        // Copies the set into a list so it can be indexed uniformly; an empty set makes nextInt
        // throw IllegalArgumentException.
        ArrayList<Long> rangeNodesList=new ArrayList<>(rangeNodes);
        // Generate a random index within the size of the rangeNodes set
        return rangeNodesList.get(rand.nextInt(rangeNodes.size()));
    }

	

	static void addarc( TreeMap<Long, TreeMap<Integer, TreeSet<Long>>> graph,Long node1,Long node2, Integer predicate) {

		// Creates the per-node predicate map and the per-predicate target set on first use, then
		// adds node2.
		if(graph.containsKey(node1)){
			if (graph.get(node1).containsKey(predicate)){
				graph.get(node1).get(predicate).add(node2);
			}else {
				TreeSet<Long> nodes = new TreeSet<>();
				nodes.add(node2);
				graph.get(node1).put(predicate, nodes);
			}
		}else{
			TreeSet<Long> nodes = new TreeSet<>();
			nodes.add(node2);
			TreeMap<Integer, TreeSet<Long>> pred_nodes=new TreeMap<>();
			pred_nodes.put(predicate, nodes);
			graph.put(node1,pred_nodes );
		}
	}
	
	
	public TreeMap<Long, TreeMap<Integer, TreeSet<Long>>> getForwardStars() {

		return forwardEdges;
		
	}

	public TreeMap<Long, TreeMap<Integer, TreeSet<Long>>> getBackwardStars() {

		return backwardEdges;
	}
	

	/**
	 * Builds a star for each candidate of var that has outgoing arcs and groups the stars by the
	 * head's out-segment. The head carries its in-segment only if it also has incoming arcs,
	 * otherwise 0. Each neighbour carries (in, out) when it has arcs both ways, (in, 0) when it
	 * has only incoming arcs, and (0, out) otherwise. var must be a known name, since looping over
	 * a null set throws NullPointerException.
	 */
	public TreeMap<Integer , ArrayList <DataStar> > getForwardStars(String var) {
		TreeMap<Integer, ArrayList<DataStar>> stars = null;
		TreeSet<Long> nodes = nodes_candidates.get(var);
		stars=new TreeMap<>();
		for (Long node:nodes) {
			if (forwardEdges.containsKey(node)){
				DataStar d=new DataStar() ;
				if(backwardEdges.containsKey(node)) { // the head also has incoming arcs
					d.setHeadLong(node, node_segments.get(node).getT());
				}else{
					d.setHeadLong(node, 0);
				}
				for (Map.Entry<Integer, TreeSet<Long>> arcs:forwardEdges.get(node).entrySet()){
					for (Long entry:arcs.getValue())
						if( backwardEdges.containsKey(entry) && forwardEdges.containsKey(entry)) {
							d.addArcLong(arcs.getKey(),entry,node_segments.get(entry).getT(),node_segments.get(entry).getU());
						}else if(backwardEdges.containsKey(entry)) {
							d.addArcLong(arcs.getKey(),entry,node_segments.get(entry).getT(),0);

						}else {
							d.addArcLong(arcs.getKey(),entry,0,node_segments.get(entry).getU());
						}
				}
				addDataStar(stars,d,node_segments.get(node).getU());
			}
		}
		
		return stars;
	}

	/**
	 * Appends d to the list for segment sg, creating the list on first use.
	 */
	private void addDataStar(TreeMap<Integer, ArrayList<DataStar>> stars, DataStar d, Integer sg) {
		if (stars.containsKey(sg)) {
			stars.get(sg).add(d);
		}else {
			ArrayList<DataStar> ds = new ArrayList<>();
			ds.add(d);
			stars.put(sg, ds);
		}
		
	}
	/**
	 * Mirrors the forward version: it builds stars for candidates with incoming arcs and groups
	 * them by the head's in-segment. The head shows its out-segment only if it also has outgoing
	 * arcs.
	 */
	public TreeMap<Integer , ArrayList <DataStar>> getBackwardStars(String var) {
		TreeMap<Integer, ArrayList<DataStar>> stars = null;
		TreeSet<Long> nodes = nodes_candidates.get(var);
		stars=new TreeMap<>();
		for (Long node:nodes) {	
			if (backwardEdges.containsKey(node)){
			DataStar d=new DataStar() ;
				if(forwardEdges.containsKey(node)) { // the head also has outgoing arcs
					d.setHeadLong(node, node_segments.get(node).getU());
				}else{
					d.setHeadLong(node, 0);
				}
				for (Map.Entry<Integer, TreeSet<Long>> arcs:backwardEdges.get(node).entrySet()){
					for (Long entry:arcs.getValue())
						if( backwardEdges.containsKey(entry) && forwardEdges.containsKey(entry)) {
							d.addArcLong(arcs.getKey(),entry,node_segments.get(entry).getT(),node_segments.get(entry).getU());
						}else if(backwardEdges.containsKey(entry)) {
							d.addArcLong(arcs.getKey(),entry,node_segments.get(entry).getT(),0);

						}else {
							d.addArcLong(arcs.getKey(),entry,0,node_segments.get(entry).getU());
						}
				}
				addDataStar(stars,d,node_segments.get(node).getT());
			}
		}
		return stars;
	}


	public TreeSet<Integer> getSegments() {

		return segments;
	}


	public ZalvirioID mapConstToGid(String cnst) {
		// Packs the constant with its out-segment before its in-segment; the constant must have
		// been generated first, or the lookup yields null and throws.
		return new ZalvirioID(cnst,node_segments.get(Long.parseLong(cnst)).getU(), node_segments.get(Long.parseLong(cnst)).getT(),'l');
	}


	public int getId() {
		return id;
	}


	/**
	 * Maps each name to its lowest and highest node id, truncated to int; an empty candidate set
	 * would make first() throw NoSuchElementException.
	 */
	public TreeMap<String, Pair<Integer, Integer>> getLimits() {
		TreeMap<String, Pair<Integer, Integer>> output=new TreeMap<>();
		for (Map.Entry<String, TreeSet<Long>> x :this.nodes_candidates.entrySet()) {
			output.put(x.getKey(),new Pair<>(x.getValue().first().intValue(),x.getValue().last().intValue())); 
		}
		return output;
	}

}

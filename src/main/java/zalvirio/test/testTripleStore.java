/*
 * Runs one TripleStore by hand: Algo02 plans a five-pattern query, a synthetic graph is generated
 * for it, and the level-0 star query of the first plan gets a TSBuffer and a TripleStore fed with
 * the forward stars of ?x. The buffer and store are linked both ways, each star head is registered
 * under its map key, and run() repeats until it returns 1, with the buffer printed and cleared
 * between calls.
 */
package zalvirio.test;

import zalvirio.Buffers.TSBuffer;
import zalvirio.optimizer.Algo02;
import zalvirio.processors.TripleStore;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.DataStar;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class testTripleStore {


	public static void main(String[] args) {

		test_tripleStore();

	}

	private static void test_tripleStore() {
		Query query=genQuery();
		syntGraph graph=genData(query);
		Algo02 planner=new Algo02(query);

		// Uses the first plan; an empty finalResults list throws IndexOutOfBoundsException.
		PhysicalPlan plan = planner.finalResults.get(0);
		System.out.println(plan.getStarQueriesLevels());
		TreeMap<Integer, ArrayList<DataStar>> data=graph.getForwardStars("?x");
		TSBuffer tsbfr=new TSBuffer(6,query,plan.getStarQueriesLevels().get(0));
		StarQuery starQuery = plan.getStarQueriesLevels().get(0);
		TripleStore Ts=new TripleStore(0, tsbfr, wrappeData(data), query,starQuery , false);
		// The store gets the buffer in its constructor, so the link back from the buffer can only
		// be set afterwards.
		tsbfr.settripleStore(Ts);
		// Each map key receives the sorted set of head IDs found under it, with duplicates
		// collapsed by the TreeSet.
		for(Map.Entry<Integer, ArrayList<DataStar>> x:data.entrySet()){
			TreeSet<ZalvirioID> ids=new TreeSet<>();
			for (DataStar y : x.getValue()) {
				ids.add(y.head);
			}
			Ts.addAllSegmentcnst(x.getKey(),ids);
		}
		
		// run the triple store until it reports the end, printing each filled buffer
		while(Ts.run()!=1){
			System.out.println(tsbfr);
			tsbfr.clear();
		}
		// Output from the call that returned 1 is not printed inside the loop, so it is printed
		// here.
		System.out.println(tsbfr);

		System.out.println("End here!");


	}
	
	



	/**
	 * Regroups each key's star list into a map from head ID to star; a later star with the same
	 * head replaces an earlier one, and a key with an empty list gets no entry.
	 */
	private static TreeMap<Integer, TreeMap<ZalvirioID, DataStar>>
	wrappeData(TreeMap<Integer, ArrayList<DataStar>> data) {
		TreeMap<Integer, TreeMap<ZalvirioID, DataStar>> 
		newData= new TreeMap<Integer, TreeMap<ZalvirioID,DataStar>>();
		for(Map.Entry<Integer, ArrayList<DataStar>> x:data.entrySet())
			for(DataStar ds:x.getValue()){
				if(!newData.containsKey(x.getKey())){
					newData.put(x.getKey(), new TreeMap<ZalvirioID, DataStar>());
				}
				newData.get(x.getKey()).put(ds.getHead(), ds);
			}
		return newData;
	}

	private static Query genQuery() {
		// Patterns are separated by ';' and use numeric predicates 1 to 5; the filter keeps ?x
		// strictly between 47 and 61.
		Query q=new Query("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000;filter ?x > 47 and ?x < 61");
		q.extract_csts();
		q.addArcRange(1, "i");
		q.addArcRange(2, "i");
		q.addArcRange(3, "i");
		q.addArcRange(4, "i");
		q.addArcRange(5, "i");
		q.addArcDomain(1, "i");
		q.addArcDomain(2, "i");
		q.addArcDomain(3, "i");
		q.addArcDomain(4, "i");
		q.addArcDomain(5, "i");

		return q;

	}

	/**
	 * generate the synthetic graph for 
	 * <?x,1,?y;>
	 * <?x,2,?z;>
	 * <?x,3,?e;>
	 * <?y,4,?d;>
	 * <?y,5,5000;>
	 */
	static syntGraph genData(Query q) {
		// Maps each source node to its outgoing (target, predicate) arcs, one for each query
		// pattern.
		TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies = new TreeMap<String, ArrayList<Pair<String,Integer>>>();
		addDependency("?x", "?y", 1, dependecies);
		addDependency("?x","?z", 2,dependecies);
		addDependency("?x", "?e",3,dependecies);
		addDependency("?y", "5000",5,dependecies );
		addDependency("?y","?d",4,dependecies);
		
		
		syntGraph graph=new syntGraph(0,dependecies);
		graph.generate_candidates("?d", 1, 0, 1);
		graph.generate_candidates("5000", 1, 0, 1);
		// The constant is generated first, so its graph ID can be looked up and registered in the
		// query under "5000".
		q.addConst("5000", graph.mapConstToGid("5000"));
		graph.generate_candidates("?y", 10, 1, 1);
		graph.generate_candidates("?z", 10, 0, 1);
		graph.generate_candidates("?e", 10, 0, 1);

		// Targets are generated before their sources, so ?x, which has no incoming arc, comes
		// last.
		graph.generate_candidates("?x", 30, 3, 0);

		return graph;
	}


	static void addDependency(String from,String to, int predicate,TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies){
		// append the arc (to, predicate) to the list of the source, creating the list if needed
		if(dependecies.containsKey(from)){
			dependecies.get(from).add(new Pair<String, Integer>(to, predicate));
		}else{
			ArrayList<Pair<String,Integer>> dep_avar=new ArrayList<Pair<String,Integer>>();
			dep_avar.add(new Pair<String, Integer>(to, predicate));
			dependecies.put(from, dep_avar);
		}
	}
	
	
	
	private static void test_tsBfr() {
		ArrayList<DataStar> listDS=new ArrayList<DataStar>();
		DataStar ds1= new DataStar();
		ds1.setHeadInt(1, 0);
		ds1.addArcInt(1, 4, 0, 2);
		ds1.addArcInt(2, 8, 0, 3);
		listDS.add(ds1);
		DataStar ds2= new DataStar();
		ds2.setHeadInt(2, 0);
		ds2.addArcInt(1, 5, 0, 2);
		ds2.addArcInt(1, 6, 0, 2);
		ds2.addArcInt(2, 8, 0, 3);
		listDS.add(ds2);

		DataStar ds3= new DataStar();
		ds3.setHeadInt(1, 0);
		ds3.addArcInt(2, 9, 0, 3);
		listDS.add(ds3);

	}
}

/*
 * Runs an end-to-end test: it parses a five-pattern query, generates a matching synthetic graph
 * and serialises that graph under Testdata. It then loads forward and backward lattices from
 * files, builds plans for the query and starts an object handler on the first plan after queueing
 * three initial events. loadData reads back what saveData writes.
 */
package zalvirio.test;

import zalvirio.optimizer.Algo02;
import zalvirio.query.Query;
import zalvirio.structs.Lattice;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.worker.orchestrator.ObjctsHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

public class testHandler {

	public static void main(String[] args) throws InterruptedException, IOException, ClassNotFoundException {

		Query query = genQuery();
		System.out.println("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000");
		syntGraph graph = genData(0, query);
		//saving data
		saveData(graph);
		
		// Registers the constant's id, built from its graph segments; genData already made this
		// same call on the same query.
		query.addConst("5000",graph.mapConstToGid("5000"));

		String input_template_spo ="100/spo_index.txt";
		String input_template_ops ="100/ops_index.txt";

		// Both lattices are sized 6 and loaded from paths relative to the working directory.
		Lattice fLattice = new Lattice(6);
		fLattice.loadLattice(input_template_spo);
		Lattice bLattice = new Lattice(6);
		bLattice.loadLattice(input_template_ops);
		Algo02 algo2 = new Algo02(query);
		
		// Plans are read from Algo02's static results once the constructor has run; an empty list
		// makes get(0) throw.
		PhysicalPlan plan= Algo02.finalResults.get(0);
		plan.updateStructs();
		System.out.println(plan.getStarQueriesLevels());
		ObjctsHandler hundler= new ObjctsHandler(graph,query,plan, fLattice, bLattice);
		// Three events, with first argument -1 and second argument 0, 1 and 2, are queued before
		// the handler starts.
		ObjctsHandler.addEvent(-1, 0);
		ObjctsHandler.addEvent(-1, 1);
		ObjctsHandler.addEvent(-1, 2);

	
		hundler.start();
		System.out.println("nb plans "+Algo02.finalResults.size());

	}

	private static syntGraph loadData(int i) throws IOException, ClassNotFoundException {
		FileInputStream fi = new FileInputStream(new File("Testdata/"+i+".data"));
		ObjectInputStream oi = new ObjectInputStream(fi);
		syntGraph graph = (syntGraph)oi.readObject();
		oi.close();
		fi.close();
		return graph;
	}

	private static void saveData(syntGraph graph) throws IOException {
		// The Testdata directory must exist, otherwise FileOutputStream throws
		// FileNotFoundException. The .limits file holds the string form of getLimits, not the map
		// itself.
		FileOutputStream f=new FileOutputStream(new File("Testdata/"+graph.getId()+".data"));
		ObjectOutputStream o= new ObjectOutputStream(f);
		o.writeObject(graph);
		o.close();
		f.close();
		f=new FileOutputStream(new File("Testdata/"+graph.getId()+".limits"));
		o= new ObjectOutputStream(f);
		o.writeObject(graph.getLimits().toString());
		o.close();
		f.close();

	}

	static syntGraph genData(int id, Query query) {
		// The dependencies mirror the query triples: ?x -> [(?y,1),(?z,2),(?e,3)] and ?y ->
		// [(5000,5),(?d,4)].
		TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies= new TreeMap<>();
		addDependency("?x","?y",1,dependecies);
		addDependency("?x","?z",2,dependecies);
		addDependency("?x","?e",3,dependecies);

		addDependency("?y","5000",5,dependecies);

		addDependency("?y","?d",4,dependecies);
		syntGraph graph = new syntGraph(id,dependecies);

		// Targets are generated before their sources. Traced through: ?d gets node 1 with
		// in-segment 1, 5000 gets in-segment 2, and ?y gets node 2 with segments (3,4). ?z gets
		// node 3 with in-segment 5, ?e gets node 4 with in-segment 6, and ?x gets nodes 5 to 8
		// with out-segment 7 and in-segment 0. Every ?x node links to nodes 2, 3 and 4.
		graph.generate_candidates("?d", 1,0 , 1);
		graph.generate_candidates("5000", 1,0 , 1);
		// The constant's segments exist once it has been generated, so its id can be registered
		// here.
		query.addConst("5000", graph.mapConstToGid("5000"));

		graph.generate_candidates("?y", 1, 1, 1);
		graph.generate_candidates("?z", 1,0 , 1);
		graph.generate_candidates("?e", 1,0 , 1);
		graph.generate_candidates("?x", 4, 1, 0);
		return graph;
	}

	static void addDependency(String source , String target,int predicate, TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies){
		// Appends to the source's list, creating the list on first use; duplicate entries are
		// kept.
		if(dependecies.containsKey(source)) {
			dependecies.get(source).add( new Pair<String, Integer>(target, predicate));
		}else {
			ArrayList<Pair<String, Integer>> dep_avar = new ArrayList<>();
			dep_avar.add( new Pair<String, Integer>(target, predicate));
			dependecies.put(source, dep_avar);
		}
	}

	private static Query genQuery() {
		Query q=new Query("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000");
		q.extract_csts();
		// Every predicate 1 to 5 gets "l" as both range and domain before the variable types are
		// extracted.
		q.addArcRange(1,"l");
		q.addArcRange(2,"l");
		q.addArcRange(3,"l");
		q.addArcRange(4,"l");
		q.addArcRange(5,"l");
		
		q.addArcDomain(1,"l");
		q.addArcDomain(2,"l");
		q.addArcDomain(3,"l");
		q.addArcDomain(4,"l");
		q.addArcDomain(5,"l");
		q.extractVarsTypes();
		
		return q;
	}
}

/*
 * Runs hand-built tests of star-query processing: main builds a query and a synthetic graph, runs
 * the optimizer, then calls the variable-mapping test. Each test constructs Algo02 before reading
 * Algo02.finalResults, wires an SQProcessor to a TSBuffer filled with DataStars, gives it an out
 * buffer backed by a TripleStore, and prints that buffer. genProcessingFlow chains one processor
 * per plan level, each level's out buffer becoming the next level's in buffer.
 */
package zalvirio.processors;

import zalvirio.Buffers.EdgesWriterBuffer;
import zalvirio.Buffers.ProcessingBuffer;
import zalvirio.Buffers.SQBuffer;
import zalvirio.Buffers.TSBuffer;
import zalvirio.optimizer.Algo02;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.DataStar;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.test.syntGraph;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SQProcessorTester {

	public static void main(String[] args) {
		new SQBuffer(100, 0, null, null, null, null);
		Query query = genQuery();
		genData(query);
		new Algo02(query);
		tester_find_Var_Mappings();
	}

	/**
	 * Builds one processor per star-query level and runs them in map iteration order, so each
	 * level's output is complete before the next level reads it.
	 */
	private static void genProcessingFlow(syntGraph graph, Query query, PhysicalPlan plan,
			int i) {
		ProcessingBuffer lastBuffer = null;
		ArrayList<SQProcessor> SQProcess = new ArrayList<SQProcessor>();
		for(Map.Entry<Integer, StarQuery> entry: plan.getStarQueriesLevels().entrySet()){
			SQProcessor SQ = new SQProcessor(entry.getKey(), query, plan);
			TSBuffer tsBfr = new TSBuffer(1000, query, plan.getStarQueriesLevels().get(entry.getKey()));
			SQ.setTsBuffer(tsBfr);
			fill_TsBuffer(tsBfr, graph);
			TripleStore Ts = new TripleStore(i, tsBfr, null, query, null ,false);
			Ts.hostedSegments= graph.getSegments(); // to make it simple assume that everything is hosted at this node!!
			// Every level except the last writes to an SQBuffer; the last writes to an
			// EdgesWriterBuffer. With three levels keyed 0 to 2, keys 0 and 1 get SQBuffers and
			// key 2 the edges writer.
			if(entry.getKey()<plan.getStarQueriesLevels().size()-1){
				SQ.setOutBuffer(new SQBuffer(100, entry.getKey(), query, plan, null, Ts));				
			}else {
				SQ.setOutBuffer(new EdgesWriterBuffer(100, entry.getKey()));				
			}
			// lastBuffer starts null, so the first level gets a null in buffer.
			SQ.setInBuffer(lastBuffer);
			lastBuffer = SQ.getOutBuffer();
			SQProcess.add(SQ);
			SQ.run();
		}
		// The cast requires the final level's out buffer to be an ArrayList.
		System.out.println("Plan " + i + " nb results: " + ((ArrayList) lastBuffer).size());
	}
	/**
	 * Out-star queries are filled from the graph's forward stars of the head, others from its
	 * backward stars.
	 */
	private static void fill_TsBuffer(TSBuffer tsBfr, syntGraph graph) {
		StarQuery sQuery = tsBfr.getStarQuery();
		if(sQuery.isOut()){
			for (Map.Entry<Integer, ArrayList<DataStar>> entr1 : graph.getForwardStars(
					sQuery.getHead()).entrySet()) {
				// Sets the segment before adding that segment's stars, so each add happens under
				// the key of the entry being iterated.
				tsBfr.setCurrentSegment(entr1.getKey());
				for (DataStar dataStar : entr1.getValue()) {
					tsBfr.add(dataStar);
				}
			}
		} else{
			for (Map.Entry<Integer, ArrayList<DataStar>> entr1 : graph.getBackwardStars(
					sQuery.getHead()).entrySet()) {
				tsBfr.setCurrentSegment(entr1.getKey());
				for (DataStar dataStar : entr1.getValue()) {
					tsBfr.add(dataStar);
				}
			}
		}
	}

	private static Query genQuery() {
		// Five patterns separated by semicolons; the last one binds ?y to the constant 5000 rather
		// than a variable.
		Query q = new Query("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000;");
		q.extract_csts();
		// Predicates 1 to 5 all get "i" as both range and domain.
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
	 * Uses plan index 2 and runs two levels by hand: level 0 instantiates the first constant, and
	 * level 1 reads level 0's out buffer as its in buffer.
	 */
	private static void tester_find_Cnst_Mappings(Query q) {
		new Algo02(q);
		PhysicalPlan plan = Algo02.finalResults.get(2);
		System.out.println(plan.getStarQueriesLevels());
		SQProcessor SQ = new SQProcessor(0, q, Algo02.finalResults.get(2));
		TSBuffer tsBfr = new TSBuffer(1000, q, plan.getStarQueriesLevels()
				.get(0));
		generate_Ts_Buffer2(q, tsBfr);
		SQ.setTsBuffer(tsBfr);																						
		TripleStore Ts = new TripleStore(0, tsBfr, null, q, null ,false);
		// Only segment 0 is hosted by this TripleStore.
		Ts.hostedSegments.add(0);
		SQ.setOutBuffer(new SQBuffer(100, 0, q, plan, null, Ts));
		TreeMap<Integer, TreeSet<String>> in_not_Instantiated = SQ
				.Generate_In_Not_Yet_Instantiated(
						q.getInStarQueries().get("5"), 0);
		SQ.instantiate_First_Constant(in_not_Instantiated, 0);
		System.out.println(SQ.getOutBuffer());

		SQProcessor SQ2 = new SQProcessor(1, q, Algo02.finalResults.get(2));
		TSBuffer tsBfr2 = new TSBuffer(1000, q, plan.getStarQueriesLevels()
				.get(1));
		generate_Ts_Buffer3(q, tsBfr2);
		SQ2.setTsBuffer(tsBfr2);
		SQ2.setInBuffer(SQ.getOutBuffer());
		SQ2.setOutBuffer(new SQBuffer(100, 1, q, plan, null, Ts));
		TreeMap<Integer, TreeSet<String>> out2_not_Instantiated = SQ2
				.Generate_Out_Not_Yet_Instantiated();
		SQ2.instantiate_Constant(out2_not_Instantiated, 1);
		System.out.println(SQ2.getOutBuffer());
	}
	/**
	 * One star with head 2 in segment 0 and arcs for predicates 4 and 5.
	 */
	private static void generate_Ts_Buffer3(Query q, TSBuffer tsBfr) {
		DataStar d = new DataStar();
		d.setHeadInt(2, 0);
		d.addArcInt(4, 5, 0, 0);
		d.addArcInt(5, 4, 0, 0);
		tsBfr.add(d);
	}

	/**
	 * Unlike genQuery, every object here is a variable, and only predicates 1 to 3 get ranges. The
	 * TSBuffer is created with a null star query, then given the ?x out-star and its instantiated
	 * arcs before the star is added.
	 */
	public static void tester_find_Var_Mappings() {
		Query q = new Query("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 ?j;");
		q.extract_csts();
		q.addArcRange(1, "i");
		q.addArcRange(2, "i");
		q.addArcRange(3, "i");
		new Algo02(q);
		PhysicalPlan plan = Algo02.finalResults.get(0);
		SQProcessor SQ = new SQProcessor(0, q, Algo02.finalResults.get(0));
		TSBuffer tsBfr = new TSBuffer(1000, q, null);
		tsBfr.setCnst_Arcs(SQ.Generate_Out_Instantiated(null, q
				.getOutStarQueries().get("?x"), 0));
		tsBfr.setStarQuery(q.getOutStarQueries().get("?x"));
		generate_Ts_Buffer(q, tsBfr);
		System.out.println(tsBfr);
		SQ.setTsBuffer(tsBfr);
		TripleStore Ts = new TripleStore(0, tsBfr, null, q, q.getOutStarQueries().get("?x") ,false);
		Ts.hostedSegments.add(1); // the out segment of ?y, the next level's head
		SQ.setOutBuffer(new SQBuffer(100, 0, q, plan, null, Ts));
		TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = SQ
				.Generate_Out_Not_Yet_Instantiated();
		SQ.find_Var_Mappings(not_yet_Instantiated, "?x");
		System.out.println(SQ.getOutBuffer());

	}

	/**
	 * One star with head 1 and arcs for predicates 1 to 3; the first arc's last argument is 1, the
	 * segment hosted by the test above.
	 */
	private static void generate_Ts_Buffer(Query q, TSBuffer tsBfr) {
		DataStar d = new DataStar();
		d.setHeadInt(1, 0);
		d.addArcInt(1, 2, 0, 1);
		d.addArcInt(2, 3, 0, 0);
		d.addArcInt(3, 4, 0, 0);	
		tsBfr.add(d);
	}

	private static void generate_Ts_Buffer2(Query q, TSBuffer tsBfr) {
		DataStar d = new DataStar();
		d.setHeadInt(5, 0);
		d.addArcInt(4, 2, 0, 0);
		tsBfr.add(d);
	}

	/**
	 * Records the same five edges as genQuery's patterns, then generates candidates in the order
	 * the comments label: leaf and constant first, then ?y, then ?z and ?e, then ?x.
	 */
	static syntGraph genData(Query query) {
		TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies = new TreeMap<String, ArrayList<Pair<String, Integer>>>();
		addDependency("?x", "?y", 1, dependecies);
		addDependency("?x", "?z", 2, dependecies);
		addDependency("?x", "?e", 3, dependecies);
		addDependency("?y", "5000", 5, dependecies);
		addDependency("?y", "?d", 4, dependecies);
		syntGraph graph = new syntGraph(0, dependecies);
		// prepare leaf and const
		graph.generate_candidates("?d", 1, 0, 1);
		graph.generate_candidates("5000", 1, 0, 1);
		// Registers the graph id chosen for 5000 as the query's constant value.
		query.addConst("5000", graph.mapConstToGid("5000"));

		// prepare inner
		graph.generate_candidates("?y", 200, 1, 12);

		// inner branches
		graph.generate_candidates("?z", 100, 0, 1);
		graph.generate_candidates("?e", 100, 0, 1);

		// root
		graph.generate_candidates("?x", 200, 40, 0);
		return graph;
	}

	static void addDependency(String source, String target, int predicate,
			TreeMap<String, ArrayList<Pair<String, Integer>>> dependecies) {
		if (dependecies.containsKey(source)) {
			dependecies.get(source).add(
					new Pair<String, Integer>(target, predicate));
		} else {
			ArrayList<Pair<String, Integer>> dep_avar = new ArrayList<Pair<String, Integer>>();
			dep_avar.add(new Pair<String, Integer>(target, predicate));
			dependecies.put(source, dep_avar);
		}

	}

}

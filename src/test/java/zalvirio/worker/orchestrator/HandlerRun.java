/*
 * Builds a small fixed graph and a query with typed labels, then builds forward and backward
 * lattices from the graph's stars. It plans the query with Algo02, runs ObjctsHandler on the first
 * plan, and captures what it prints. The orchestrator tests use it, and so does the matches-filter
 * test, which brings its own graph and lattices.
 */
package zalvirio.worker.orchestrator;

import zalvirio.optimizer.Algo02;
import zalvirio.query.Query;
import zalvirio.structs.DataStar;
import zalvirio.structs.Lattice;
import zalvirio.structs.PhysicalPlan;
import zalvirio.test.syntGraph;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Runs a query through ObjctsHandler in local mode, as testHandler does, and returns what it
 * printed (standard output, then standard error), a line each.
 */
public class HandlerRun {

	/**
	 * ?d 1,2 (in 1); 5000 (in 2); ?y 3,4,5 (in 3, out 4); ?z 6,7 (in 5); ?e 8 (in 6); ?x 9..14
	 * (out 7, 8 in turn). ?x: 9,10 -1-> 3; 11,12,13 -1-> 4; 14 -1-> 5; -2-> 7,6,7,6,7,6; -3-> 8.
	 * ?y: 3,5 -4-> 1; 4 -4-> 2; all -5-> 5000.
	 */
	public static syntGraph graph(Query q) {
		// The ids in the comment above follow the order of these calls, so reordering them would
		// change every expected row.
		syntGraph g = new syntGraph(0, new TreeMap<>());
		g.generate_candidates("?d", 2, 0, 1);
		g.generate_candidates("5000", 1, 0, 1);
		g.generate_candidates("?y", 3, 1, 1);
		g.generate_candidates("?z", 2, 0, 1);
		g.generate_candidates("?e", 1, 0, 1);
		g.generate_candidates("?x", 6, 2, 0);
		// y[x - 9] is the ?y of ?x, so 9 and 10 go to 3, 11 to 13 go to 4, and 14 goes to 5.
		long[] y = { 3, 3, 4, 4, 4, 5 };
		for (long x = 9; x <= 14; x++) {
			arc(g, x, 1, y[(int) x - 9]);
			// Odd ?x goes to 6, even ?x to 7.
			arc(g, x, 2, 7 - x % 2);
			arc(g, x, 3, 8);
		}
		for (long n = 3; n <= 5; n++) {
			// Node 4 points to 2 under label 4, and nodes 3 and 5 point to 1.
			arc(g, n, 4, n == 4 ? 2 : 1);
			arc(g, n, 5, 5000);
		}
		// This registers the constant with its graph id, so the pattern ?y 5 5000 can match node
		// 5000.
		q.addConst("5000", g.mapConstToGid("5000"));
		return g;
	}

	static void arc(syntGraph g, long s, int p, long o) {
		// Each arc is stored both ways, so forward and backward stars both see it.
		g.forwardEdges.computeIfAbsent(s, k -> new TreeMap<>()).computeIfAbsent(p, k -> new TreeSet<>()).add(o);
		g.backwardEdges.computeIfAbsent(o, k -> new TreeMap<>()).computeIfAbsent(p, k -> new TreeSet<>()).add(s);
	}

	/**
	 * The query over graph(), with lattices built from its stars.
	 */
	public static List<String> run(String text) throws InterruptedException {
		Query q = query(text);
		syntGraph g = graph(q);
		Lattice f = new Lattice(6), b = new Lattice(6);
		// Each candidate variable's forward stars feed f and its backward stars feed b.
		for (String v : g.nodes_candidates.keySet()) {
			addStars(f, g.getForwardStars(v));
			addStars(b, g.getBackwardStars(v));
		}
		return run(q, g, f, b);
	}

	/**
	 * Labels 1 to 5 typed "l", constants extracted.
	 */
	public static Query query(String text) {
		Query q = new Query(text);
		q.extract_csts();
		for (int i = 1; i <= 5; i++) {
			// Every label gets range and domain "l" before extractVarsTypes runs.
			q.addArcRange(i, "l");
			q.addArcDomain(i, "l");
		}
		q.extractVarsTypes();
		return q;
	}

	static void addStars(Lattice l, TreeMap<Integer, ArrayList<DataStar>> stars) {
		for (Map.Entry<Integer, ArrayList<DataStar>> e : stars.entrySet())
			for (DataStar s : e.getValue())
				l.add_node(s.arcs.keySet().stream().mapToInt(i -> i).toArray(), e.getKey());
	}

	public static List<String> run(Query q, syntGraph g, Lattice f, Lattice b) throws InterruptedException {
		// The list is static, so it is cleared first; otherwise get(0) could return an earlier
		// query's plan.
		Algo02.finalResults.clear();
		new Algo02(q);
		PhysicalPlan plan = Algo02.finalResults.get(0);
		plan.updateStructs();
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(outBytes, true));
		System.setErr(new PrintStream(errBytes, true));
		try {
			ObjctsHandler handler = new ObjctsHandler(g, q, plan, f, b);
			ObjctsHandler.addEvent(-1, 1);
			ObjctsHandler.addEvent(-1, 2);
			handler.start();
			// The wait is capped at 30 s; the finally block restores both streams even if the wait
			// is interrupted.
			handler.join(30000);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		// Standard output and standard error are joined by a newline, so splitting yields their
		// lines in that order.
		return Arrays.asList((outBytes + "\n" + errBytes).split("\n"));
	}
}

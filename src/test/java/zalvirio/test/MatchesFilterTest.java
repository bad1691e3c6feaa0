/*
 * Runs 'matches' filters end to end through HandlerRun over testHandler's synthetic graph, with
 * lattices loaded from the sample database's index files. One test also runs testHandler's main in
 * a separate JVM and checks its output, and another expects a missing dictionary table to be
 * reported while the query still ends.
 */
package zalvirio.test;

import org.junit.jupiter.api.Test;
import zalvirio.query.Query;
import zalvirio.structs.Lattice;
import zalvirio.worker.orchestrator.HandlerRun;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Over testHandler's graph, the sample database's lattices and the dictionary dic_1, whose values
 * of ?x 5 and 7 hold "isHere".
 */
class MatchesFilterTest {

	/**
	 * Unlike HandlerRun.run(String), the lattices come from index files rather than from the
	 * graph's own stars.
	 */
	static List<String> run(String text) throws InterruptedException {
		Query q = HandlerRun.query(text);
		syntGraph graph = testHandler.genData(0, q);
		Lattice f = new Lattice(6), b = new Lattice(6);
		f.loadLattice("100/spo_index.txt");
		b.loadLattice("100/ops_index.txt");
		return HandlerRun.run(q, graph, f, b);
	}

	@Test
	void testHandlerFindsEveryMatchOfItsGraph() throws Exception {
		// The child JVM gets this JVM's library path and classpath, and its error stream is merged
		// into its output so one read captures both.
		Process p = new ProcessBuilder("java", "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
				System.getProperty("java.class.path"), testHandler.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out.contains("[8, 2, 3, 4],[1]\n") && out.contains("nb results: 4\n"), out);
	}

	@Test
	void writesOnlyTheRowsWhoseValueMatches() throws InterruptedException {
		// Only ?x values 5 and 7 hold "isHere", so just their two rows are expected.
		List<String> printed = run("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000;filter ?x matches '*isHere*'");
		assertEquals(List.of("[5, 2, 3, 4],[1]", "[7, 2, 3, 4],[1]"),
				printed.stream().filter(l -> l.startsWith("[")).sorted().collect(Collectors.toList()));
	}

	@Test
	void aSegmentWithoutATableIsReportedAndTheQueryEnds() throws InterruptedException {
		// Over HandlerRun's own graph, dictionary table dic_8 is absent; the error line must be
		// printed and the run must still end with zero results.
		List<String> printed = HandlerRun.run("?x 1 ?y;?x 3 ?e;filter ?x matches '*'");
		assertTrue(printed.stream().anyMatch(l -> l.contains("no such table: dic_8")), printed.toString());
		assertTrue(printed.contains("nb results: 0"), printed.toString());
	}
}

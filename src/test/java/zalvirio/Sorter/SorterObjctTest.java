/*
 * Runs the external sorter over sort buffers and compares each output row's text with the expected
 * order. One test sorts composite keys of two ids, so ties on the first id are broken by the
 * second. The other sorts single-id keys first, then sorts hyper edges by a query's order by
 * variable in descending order, expecting only the second buffer's rows in the output.
 */
package zalvirio.Sorter;

import org.junit.jupiter.api.Test;
import zalvirio.Buffers.SortBuffer;
import zalvirio.optimizer.Algo02;
import zalvirio.query.Query;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.compositKey;
import zalvirio.worker.orchestrator.HandlerRun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SorterObjctTest {

	static compositKey key(long... ids) {
		ArrayList<ZalvirioID> values = new ArrayList<>();
		for (long id : ids)
			values.add(new ZalvirioID(id, 0, 0));
		return new compositKey(values, true);
	}

	static List<String> sort(SortBuffer buffer, boolean isAsc) throws IOException {
		// run is expected to return 1 for every buffer here.
		SorterObjct sorter = new SorterObjct(7, buffer, isAsc);
		assertEquals(1, sorter.run());
		return ((List<?>) sorter.getOutBuffer()).stream().map(Object::toString).collect(Collectors.toList());
	}

	@Test
	void mergesRunsWhoseKeysHoldSeveralIds() throws IOException {
		SortBuffer buffer = new SortBuffer(new ArrayList<>(), 2, true);
		long[][] rows = { { 2, 1, 7 }, { 1, 5, 8 }, { 1, 2, 9 }, { 2, 0, 3 }, { 1, 4, 4 }, { 0, 9, 6 } };
		for (long[] r : rows)
			buffer.add(key(r[0], r[1]), key(r[2]));
		// Keys compare id by id: (0,9) comes first despite its large second id, and (1,2), (1,4),
		// (1,5) share a first id and are ordered by the second.
		assertEquals(List.of("(0,9, 6)", "(1,2, 9)", "(1,4, 4)", "(1,5, 8)", "(2,0, 3)", "(2,1, 7)"), sort(buffer, true));
	}

	@Test
	void aLaterDescendingSortOfHyperEdgesMergesOnlyItsOwnRuns() throws IOException {
		SortBuffer first = new SortBuffer(new ArrayList<>(), 1, true);
		for (long k : new long[] { 4, 2, 3 })
			first.add(key(k), key(k));
		// This first sort runs before the second so that the second can be checked to ignore the
		// first sort's runs.
		assertEquals(List.of("(2, 2)", "(3, 3)", "(4, 4)"), sort(first, true));

		Query q = HandlerRun.query("select ?y;?x 1 ?y;order by ?x");
		// finalResults is static, so it is cleared before planning, making get(0) this query's
		// plan.
		Algo02.finalResults.clear();
		new Algo02(q);
		PhysicalPlan plan = Algo02.finalResults.get(0);
		plan.updateStructs();
		SortBuffer buffer = new SortBuffer(2, q, plan, false);
		// Each edge maps ?x to x and ?y to 100 + x, so a descending sort on ?x yields 9, 7, 5, 3,
		// 1 with ?y following each one.
		for (long x : new long[] { 3, 9, 1, 7, 5 }) {
			HyperEdge h = new HyperEdge();
			h.addMapping(new ZalvirioID(x, 0, 0));
			h.addMapping(new ZalvirioID(100 + x, 0, 0));
			buffer.add(h);
		}
		// Exactly five rows come out, so none of the earlier ascending sort's keys appear here.
		assertEquals(List.of("(9, 109)", "(7, 107)", "(5, 105)", "(3, 103)", "(1, 101)"), sort(buffer, false));
	}
}

/*
 * Runs plain and filtered queries through HandlerRun and compares the result rows, the lines that
 * start with "[". The rows are sorted as strings, which is why "[9" comes after "[14" in the
 * expected lists.
 */
package zalvirio.worker.orchestrator;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HandlerTest {

	static List<String> rows(List<String> printed) {
		return printed.stream().filter(l -> l.startsWith("[")).sorted().collect(Collectors.toList());
	}

	@Test
	void writesEveryMatchOfATwoLevelQuery() throws InterruptedException {
		List<String> printed = HandlerRun.run("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000");
		// The second bracket holds ?d: 1 for ?y 3 and 5, 2 for ?y 4.
		assertEquals(List.of("[10, 3, 7, 8],[1]", "[11, 4, 6, 8],[2]", "[12, 4, 7, 8],[2]", "[13, 4, 6, 8],[2]",
				"[14, 5, 7, 8],[1]", "[9, 3, 6, 8],[1]"), rows(printed));
		// Six rows are expected, one per ?x from 9 to 14.
		assertTrue(printed.contains("nb results: 6"));
	}

	@Test
	void writesTheResultsOfAOneLevelPlan() throws InterruptedException {
		List<String> printed = HandlerRun.run("?x 1 ?y;?x 3 ?e");
		assertEquals(List.of("[10, 3, 8]", "[11, 4, 8]", "[12, 4, 8]", "[13, 4, 8]", "[14, 5, 8]", "[9, 3, 8]"),
				rows(printed));
	}

	@Test
	void rangeFilterOnTheFirstHeadKeepsOnlyHeadsWithinItsBounds() throws InterruptedException {
		// Only ?x 11 and 12 lie in (10, 12].
		List<String> printed = HandlerRun.run("?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000;filter ?x > 10 and ?x <= 12");
		assertEquals(List.of("[11, 4, 6, 8],[2]", "[12, 4, 7, 8],[2]"), rows(printed));
	}

	@Test
	void rangeFilterOnAnArcVariable() throws InterruptedException {
		// ?y >= 4 drops ?x 9 and 10, whose ?y is 3.
		List<String> printed = HandlerRun.run("?x 1 ?y;?x 3 ?e;filter ?y >= 4");
		assertEquals(List.of("[11, 4, 8]", "[12, 4, 8]", "[13, 4, 8]", "[14, 5, 8]"), rows(printed));
	}
}

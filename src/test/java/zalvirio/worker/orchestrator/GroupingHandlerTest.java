/*
 * Checks grouped aggregates over HandlerRun's graph, and that a second grouping query prints only
 * its own groups.
 */
package zalvirio.worker.orchestrator;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GroupingHandlerTest {

	@Test
	void writesOneRowPerGroupWithEachAggregate() throws InterruptedException {
		List<String> printed = HandlerRun.run(
				"select ?y,count(?x),sum(?x),avg(?x),min(?x),max(?x);?x 1 ?y;?x 2 ?z;?x 3 ?e;?y 4 ?d;?y 5 5000");
		// For ?y 3, ?x is 9 and 10: count 2, sum 19, average 9.5, min 9, max 10.
		assertEquals(List.of("(3, [2, 19, 9.5, 9, 10])", "(4, [3, 36, 12.0, 11, 13])", "(5, [1, 14, 14.0, 14, 14])"),
				printed.stream().filter(l -> l.startsWith("(")).collect(Collectors.toList()));
	}

	@Test
	void aSecondGroupingQueryGroupsOnlyItsOwnRows() throws InterruptedException {
		HandlerRun.run("select ?y,count(?x);?x 1 ?y;?x 3 ?e");
		// ?z 6 takes ?x 9, 11, 13 (sum 33) and ?z 7 takes 10, 12, 14 (sum 36).
		List<String> printed = HandlerRun.run("select ?z,sum(?x);?x 1 ?y;?x 2 ?z;?x 3 ?e");
		assertEquals(List.of("(6, [33])", "(7, [36])"),
				printed.stream().filter(l -> l.startsWith("(")).collect(Collectors.toList()));
	}
}

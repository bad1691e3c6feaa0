/*
 * Checks that order by ?x prints (?x, ?z) lines in numeric ?x order, with ?z alternating 6 and 7
 * by parity; the lines stay unsorted, so the print order itself is tested.
 */
package zalvirio.worker.orchestrator;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OrderingHandlerTest {

	@Test
	void writesRowsInKeyOrder() throws InterruptedException {
		List<String> printed = HandlerRun.run("select ?z;?x 1 ?y;?x 2 ?z;?x 3 ?e;order by ?x");
		assertEquals(List.of("(9, 6)", "(10, 7)", "(11, 6)", "(12, 7)", "(13, 6)", "(14, 7)"),
				printed.stream().filter(l -> l.startsWith("(")).collect(Collectors.toList()));
	}
}

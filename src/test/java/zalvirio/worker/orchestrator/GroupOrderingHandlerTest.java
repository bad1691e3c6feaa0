/*
 * Checks that a grouped query ordered by count(?x) prints one line per ?y in rising count: in
 * HandlerRun's graph ?y 5 has one ?x, 3 has two and 4 has three.
 */
package zalvirio.worker.orchestrator;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GroupOrderingHandlerTest {

	@Test
	void ordersGroupedRowsByAnAggregate() throws InterruptedException {
		List<String> printed = HandlerRun.run("select ?y,count(?x);?x 1 ?y;?x 2 ?z;?x 3 ?e;order by count(?x)");
		assertEquals(List.of("(1, 5)", "(2, 3)", "(3, 4)"),
				printed.stream().filter(l -> l.startsWith("(")).collect(Collectors.toList()));
	}
}

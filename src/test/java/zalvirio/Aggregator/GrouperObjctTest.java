/*
 * Checks that grouping over an aggregation buffer that has already spilled some keys merges each
 * key's partial average, sum and count from the spilled run and from the buffer into one group per
 * key, in key order.
 */
package zalvirio.Aggregator;

import org.junit.jupiter.api.Test;
import zalvirio.Buffers.AggBuffer;
import zalvirio.structs.Pair;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.compositKey;
import zalvirio.structs.compositValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class GrouperObjctTest {

	@Test
	void mergesAKeySplitBetweenASpilledRunAndTheBuffer() throws IOException {
		ArrayList<Integer> ops = new ArrayList<>(List.of(0, 1, 2));
		// A new key counts 2 (key) + 3 (values): the fourth add spills keys 1, 2 and 3.
		AggBuffer buffer = new AggBuffer(ops, 15);
		// Each row is (key, value). Key 1 appears three times, with values 2, 4 and 6, once before
		// the spill and twice after it.
		long[][] rows = { { 1, 2 }, { 2, 4 }, { 3, 6 }, { 1, 4 }, { 1, 6 } };
		for (long[] r : rows) {
			ArrayList<ZalvirioID> values = new ArrayList<>();
			for (int i = 0; i < 3; i++)
				values.add(new ZalvirioID(r[1], 0, 0));
			// Every key has a second id of 0, which is why the groups print as "1,0".
			buffer.add(new compositKey(new ArrayList<>(List.of(new ZalvirioID(r[0], 0, 0), new ZalvirioID(0, 0, 0)))),
					new compositValue(values, ops));
		}
		assertEquals(2, buffer.getCurrent_tmpFile_Id());
		GrouperObjct grouper = new GrouperObjct(7, buffer, ops, new ArrayList<>(List.of(1, 1, 1, 1, 1)));
		List<String> groups = new ArrayList<>();
		for (Object p = GrouperObjct.get_next_group(); p != null; p = GrouperObjct.get_next_group())
			groups.add(grouper.apply_agg((Pair<compositKey, compositValue>) p).toString());
		// For key 1: average (2+4+6)/3 = 4.0, sum 12, and count 1+1+1 = 3, since each row's count
		// position starts at 1.
		assertEquals(List.of("(1,0, [4.0, 12, 3])", "(2,0, [4.0, 4, 1])", "(3,0, [6.0, 6, 1])"), groups);
		// One more call after the last group still returns null.
		assertNull(GrouperObjct.get_next_group());
	}
}

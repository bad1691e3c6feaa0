/*
 * Tests compositValue, a row of accumulators whose positions merge by the operator code at the
 * same position in OPS, both when rows are merged and after its comma-separated text is read back.
 */
package zalvirio.structs;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class compositValueTest {

	/**
	 * Position i is merged by the i-th call in merge below.
	 */
	static final ArrayList<Integer> OPS = new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6));

	static compositValue row(long v) {
		ArrayList<ZalvirioID> values = new ArrayList<>();
		for (int i = 0; i < OPS.size(); i++)
			values.add(new ZalvirioID(v, 0, 0));
		return new compositValue(values, OPS);
	}

	static compositValue merge(compositValue a, compositValue b) {
		a.addAvgValue(0, b);
		a.addSumValue(1, b);
		a.addCountValue(2, b);
		a.addMaxValue(3, b);
		a.addMinValue(4, b);
		a.addDstctSumValue(5, b);
		a.addDstctCount(6, b);
		return a;
	}

	@Test
	void mergesEachPositionByItsOperator() {
		// From 2, 7, 7: average 16/3, sum 16, count 3, max 7, min 2, and distinct sum 2 + 7 = 9.
		compositValue v = merge(merge(row(2), row(7)), row(7));
		assertEquals(16 / 3.0, v.aggAvg(0));
		assertEquals(16L, v.get(1));
		assertEquals(3L, v.get(2));
		assertEquals(7L, v.get(3));
		assertEquals(2L, v.get(4));
		assertEquals(9L, v.aggSum(5));
	}

	@Test
	void readsBackItsOwnSpilledLine() {
		compositValue v = merge(row(2), row(5));
		// Merging 2 and 5 then 3 gives (2 + 5 + 3) / 3 = 10/3, which needs the read-back row to
		// keep both sum and count.
		compositValue read = new compositValue(Arrays.asList(v.toString().split(",")), OPS, null);
		assertEquals(v.toString(), read.toString());
		// The average goes on from its sum and count, not from the average alone.
		assertEquals(10 / 3.0, merge(read, row(3)).aggAvg(0));
	}
}

/*
 * Tests how TripleStore serves the data stars of one in-memory segment into a TSBuffer, both by a
 * value range on the head and by explicit ids queued per segment. Each test builds fresh data and
 * a fresh buffer from the same two-pattern star query. It then hands segments to the store and
 * drains it, collecting the head of every star the buffer received. The last test checks
 * dictionary lookups through dicEncoder.
 */
package zalvirio.processors;

import org.junit.jupiter.api.Test;
import zalvirio.Buffers.TSBuffer;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.Bound;
import zalvirio.structs.DataStar;
import zalvirio.structs.Pair;
import zalvirio.structs.ZalvirioID;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Segment 1 holds heads 1..10, each with labels 1 and 2 but head 6, which lacks 2.
 */
class TripleStoreTest {

	/**
	 * Every expected list leaves out head 6, the one star without label 2.
	 */
	static final Query QUERY = new Query("?x 1 ?y;?x 2 ?z");

	/**
	 * Each call builds a fresh map, so no case shares data with another; objects are 100 + head
	 * under label 1 and 200 + head under label 2.
	 */
	static TreeMap<Integer, TreeMap<ZalvirioID, DataStar>> data() {
		TreeMap<ZalvirioID, DataStar> stars = new TreeMap<>();
		for (int h = 1; h <= 10; h++) {
			DataStar d = new DataStar();
			d.setHeadInt(h, 0);
			d.addArcInt(1, 100 + h, 0, 0);
			if (h != 6)
				d.addArcInt(2, 200 + h, 0, 0);
			stars.put(d.getHead(), d);
		}
		// Map.of gives an immutable map, so it is copied into a sorted TreeMap keyed by segment
		// number.
		return new TreeMap<>(java.util.Map.of(1, stars));
	}

	static TSBuffer buffer() {
		StarQuery sq = QUERY.IdStars.get(0);
		sq.ExtractpredicateSet();
		return new TSBuffer(2, QUERY, sq);
	}

	static ZalvirioID id(long v) {
		return new ZalvirioID(v, 0, 0);
	}

	/**
	 * Runs the store to its end, emptying the buffer after each run.
	 */
	static List<Long> drain(TripleStore ts, TSBuffer buffer) {
		// Status 1 ends the loop; any other status is a partial read, after which the buffer is
		// emptied so the next pass collects only new stars.
		List<Long> heads = new ArrayList<>();
		int status;
		do {
			status = ts.run();
			// Heads are appended in the buffer's iteration order, so the expected lists also check
			// ordering.
			for (TreeSet<DataStar> stars : buffer.values())
				for (DataStar d : stars)
					heads.add(d.getHead().get_Long_Value());
			buffer.clear();
		} while (status != 1);
		return heads;
	}

	@Test
	void varModeServesTheHeadsWithinItsBoundsAcrossPartialReads() {
		// Each case is lower operator, lower value, upper operator, upper value, expected heads; a
		// null operator leaves that side open. For "> 3, <= 8", 3 is excluded, 8 included and 6
		// dropped, giving 4, 5, 7, 8.
		Object[][] cases = { { ">", 3L, "<=", 8L, List.of(4L, 5L, 7L, 8L) }, { ">=", 3L, "<", 8L, List.of(3L, 4L, 5L, 7L) },
				{ ">", 8L, null, null, List.of(9L, 10L) }, { null, null, "<=", 2L, List.of(1L, 2L) } };
		for (Object[] c : cases) {
			TSBuffer buffer = buffer();
			TripleStore ts = new TripleStore(0, buffer, data(), QUERY, buffer.getStarQuery(), true);
			Bound lower = c[0] == null ? null : new Bound((String) c[0], id((Long) c[1]));
			Bound upper = c[2] == null ? null : new Bound((String) c[2], id((Long) c[3]));
			ts.addAllSegmentVar(new Integer[] { 1 }, new Pair<>(lower, upper));
			// The case array is the failure message, so a failure names its bounds.
			assertEquals(c[4], drain(ts, buffer), java.util.Arrays.toString(c));
		}
		TSBuffer buffer = buffer();
		TripleStore all = new TripleStore(0, buffer, data(), QUERY, buffer.getStarQuery(), true);
		// A null bound pair serves the whole segment, every head but 6.
		all.addAllSegmentVar(new Integer[] { 1 }, null);
		assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 7L, 8L, 9L, 10L), drain(all, buffer));
	}

	@Test
	void constantModeServesTheIdsItHoldsAndEmptiesItsQueue() {
		TSBuffer buffer = buffer();
		TripleStore ts = new TripleStore(1, buffer, data(), QUERY, buffer.getStarQuery(), false);
		// The constant-mode tests register the store with its buffer; the range test does not.
		buffer.settripleStore(ts);
		// Id 6 lacks label 2 and id 99 is not in the segment, so only 2, 7 and 9 come out; hasMore
		// being false then shows no held id remains queued.
		ts.addAllSegmentcnst(1, new TreeSet<>(List.of(id(2), id(6), id(7), id(9), id(99))));
		assertEquals(List.of(2L, 7L, 9L), drain(ts, buffer));
		assertFalse(ts.hasMore());
	}

	@Test
	void anIdJoinsTheSegmentInsertedAheadOfTheQueue() {
		TSBuffer buffer = buffer();
		TripleStore ts = new TripleStore(1, buffer, data(), QUERY, buffer.getStarQuery(), false);
		buffer.settripleStore(ts);
		// Segment 2 has no data, so id 3 yields nothing; the set holding id 2 goes in at queue
		// index 0, ahead of segment 2's entry, and id 9 joins segment 1 after it.
		ts.addSegmentcnst(2, id(3));
		ts.addSegmentcnst(1, new TreeSet<>(List.of(id(2))), 0);
		ts.addSegmentcnst(1, id(9));
		// A wrong queue index would leave id 2 waiting for ever.
		assertEquals(List.of(2L, 9L), assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> drain(ts, buffer)));
	}

	@Test
	void eachDecodedValueGoesToTheIdItsRowNames() {
		// The middle id is expected to get null while its neighbours get their own values, so a
		// value must land on the id its row names, not on the next id in order.
		TreeSet<ZalvirioID> ids = new TreeSet<>(List.of(id(86649), id(86650), id(86651)));
		assertEquals(0, dicEncoder.getValues(1, ids));
		assertEquals(java.util.Arrays.asList("v86649", null, "v86651"),
				ids.stream().map(ZalvirioID::get_String_ID_Value).collect(java.util.stream.Collectors.toList()));
		// Dictionary 8 with value "x" is expected to give null.
		assertNull(dicEncoder.getIDs(8, "x"));
	}
}

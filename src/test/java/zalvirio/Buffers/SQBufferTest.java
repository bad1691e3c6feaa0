/*
 * Exercises the subquery and network buffers that hold hyper edges by segment and head. One test
 * checks that storing writes the buffer's whole content to a file, empties it, and that a fresh
 * buffer reads the edges back. The other checks that adding the same edge twice counts once, and
 * that deleting edges by id brings the size back to 0.
 */
package zalvirio.Buffers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalvirio.processors.TripleStore;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.ZalvirioID;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Buffers of the edges bound to head 5 of segment 1, which the store hosts.
 */
class SQBufferTest {

	/**
	 * ZalvirioID equality ignores segments, so this head with segments 0 finds entries stored
	 * under value 5.
	 */
	static final ZalvirioID HEAD = new ZalvirioID(5L, 0, 0);

	static SQBuffer buffer() {
		// For this text, star 0 is the out star of ?x, with edges labelled 1 and 2.
		Query q = new Query("?x 1 ?y;?x 2 ?z");
		StarQuery sq = q.IdStars.get(0);
		TripleStore ts = new TripleStore(1, new TSBuffer(10, q, sq), null, q, sq, false);
		ts.setHostedSegments(new TreeSet<>(List.of(1)));
		return new SQBuffer(10, 1, q, null, null, ts);
	}

	@Test
	void storingWritesTheWholeBufferAndEmptiesIt(@TempDir Path dir) throws IOException, ClassNotFoundException {
		SQBuffer sq = buffer();
		sq.add(1, HEAD, new HyperEdge());
		sq.store_Into_File(dir.resolve("sq").toString());
		assertEquals(0, sq.getSize());
		assertTrue(sq.getHyperEdges().isEmpty());
		SQBuffer sqLoaded = buffer();
		sqLoaded.load_From_File(dir.resolve("sq").toString());
		// The loaded buffer holds the one edge under segment 1 and HEAD.
		assertEquals(1, sqLoaded.get(1).get(HEAD).size());

		NetBuffer net = new NetBuffer(1, 1, null, null);
		net.add(1, HEAD, new HyperEdge());
		net.store_Into_File(dir.resolve("net").toString());
		// Storing empties the network buffer too, so it accepts adds again.
		assertTrue(net.can_Add());
		NetBuffer netLoaded = new NetBuffer(1, 1, null, null);
		netLoaded.load_From_File(dir.resolve("net").toString());
		assertEquals(1, netLoaded.get(1).get(HEAD).size());
	}

	@Test
	void anEdgeIsCountedOnceAndLeavesTheIndexWhenTaken() {
		SQBuffer sq = buffer();
		HyperEdge a = new HyperEdge(), b = new HyperEdge();
		sq.add(1, HEAD, a);
		// Adding the same edge again leaves the size unchanged, so a then b give a size of 2.
		sq.add(1, HEAD, a);
		sq.add(1, HEAD, b);
		assertEquals(2, sq.getSize());
		sq.getNextElement(1, HEAD);
		sq.poll();
		sq.deleteHyperEdge(a.getId());
		// Once both edges are deleted by id, the size is back to 0.
		sq.deleteHyperEdge(b.getId());
		assertEquals(0, sq.getSize());

		TreeMap<ZalvirioID, ArrayList<HyperEdge>> heads = new TreeMap<>();
		heads.put(HEAD, new ArrayList<>(List.of(a, b)));
		// Edges merged from another buffer keep their order per head, so deleting a leaves b as
		// the next element for HEAD.
		sq.addFromAnotherBfr(new TreeMap<>(java.util.Map.of(1, heads)));
		sq.deleteHyperEdge(a.getId());
		assertEquals(b, sq.getNextElement(1, HEAD).getU().getU());
		assertEquals(0, sq.getSize());
	}
}

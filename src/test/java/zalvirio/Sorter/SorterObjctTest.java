package zalvirio.Sorter;

import org.junit.jupiter.api.Test;
import zalvirio.Buffers.SortBuffer;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.compositKey;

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

	@Test
	void mergesRunsWhoseKeysHoldSeveralIds() throws IOException {
		SortBuffer buffer = new SortBuffer(new ArrayList<>(), 2, true);
		long[][] rows = { { 2, 1, 7 }, { 1, 5, 8 }, { 1, 2, 9 }, { 2, 0, 3 }, { 1, 4, 4 }, { 0, 9, 6 } };
		for (long[] r : rows)
			buffer.add(key(r[0], r[1]), key(r[2]));
		SorterObjct sorter = new SorterObjct(7, buffer, true);
		assertEquals(1, sorter.run());
		assertEquals(List.of("(0,9, 6)", "(1,2, 9)", "(1,4, 4)", "(1,5, 8)", "(2,0, 3)", "(2,1, 7)"),
				((List<?>) sorter.getOutBuffer()).stream().map(Object::toString).collect(Collectors.toList()));
	}
}

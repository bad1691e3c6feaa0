/*
 * Tests Query parsing and what it derives: projection, grouping and ordering lists, range-filter
 * codes and bounds, the split into out and in stars, and regex filters checked through a plan. It
 * also checks parameter equality, distances computed per query, and that every Algo02 plan covers
 * every triple pattern. Tests that read Algo02.finalResults clear it first, because that list is
 * static and holds plans from earlier queries.
 */
package zalvirio.query;

import org.junit.jupiter.api.Test;
import zalvirio.optimizer.Algo02;
import zalvirio.optimizer.Distances;
import zalvirio.structs.Bound;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.ZalvirioID;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class QueryTest {

	/**
	 * Clauses are separated by ';': a select list, four triple patterns, two filters and an order
	 * by.
	 */
	static final String TEXT = "select ?y,count(?x),sum(?x);?x 1 ?y;?x 2 ?z;?y 4 ?d;?y 5 5000;"
			+ "filter ?x > 47 and ?x <= 61;filter ?d matches '*isHere*';order by sum(?x),?y;";

	static List<String> values(List<ProjectParam> params) {
		return params.stream().map(ProjectParam::getValue).collect(Collectors.toList());
	}

	@Test
	void parsesTheClauses() {
		Query q = new Query(TEXT);
		// An aggregate keeps only its function name as value and has type 'f'.
		assertEquals(List.of("?y", "count", "sum"), values(q.getProjectParams()));
		assertEquals('f', q.getProjectParams().get(1).getType());
		assertEquals(List.of("sum", "?y"), values(q.getOrderingVars().getT()));
		assertTrue(q.getOrderingVars().getU());
		// ?y, the only plain variable in the select list, is the grouping key; sum is in the order
		// by, so only count is projected but not ordered.
		assertEquals(List.of("?y"), values(q.getGroupingParams()));
		assertEquals(List.of("count"), values(q.getProjectNotOrderingParams()));
		assertEquals("[(false, 1), (true, 0)]", q.getMappingsGroupOrderKeys().toString());
		assertEquals("[(false, 0)]", q.getMappingsGroupOrderValues().toString());
		// Both lists are null, not empty, when there is nothing to hold.
		assertNull(new Query("?x 1 ?y").getGroupingParams());
		assertNull(new Query("select ?x;?x 1 ?y").getProjectNotOrderingParams());
	}

	@Test
	void rangeFiltersGetTheCodesThatStarBoundsRead() {
		// Single bounds get 1 for <, 2 for <=, 3 for > and 6 for >=; two-sided filters get 4, 5, 7
		// or 8 by their operator pair, and conjunct order does not matter, as both spellings of
		// code 7 show.
		Map<String, Integer> codes = Map.of("?x < 3", 1, "?x <= 3", 2, "?x > 3", 3, "?x >= 3", 6, "?x > 1 and ?x < 3", 4,
				"?x > 1 and ?x <= 3", 5, "?x >= 1 and ?x < 3", 7, "?x < 3 and ?x >= 1", 7, "?x >= 1 and ?x <= 3", 8);
		for (Map.Entry<String, Integer> c : codes.entrySet())
			assertEquals(c.getValue(), new Query("?x 1 ?y;filter " + c.getKey()).filtersMethods.get("?x").getT(), c.getKey());

		Query q = new Query(TEXT);
		// From "?x > 47 and ?x <= 61" the lower bound carries 1 with 47 and the upper carries 2
		// with 61, so 61 passes (inclusive) and 47 fails (exclusive); ?y has no filter, so any
		// value passes.
		Pair<Bound, Bound> bounds = q.getOutStarQueries().get("?x").getbounds(q);
		assertEquals(1, bounds.getT().getT());
		assertEquals(47, bounds.getT().getU().get_Int_Value());
		assertEquals(2, bounds.getU().getT());
		assertEquals(61, bounds.getU().getU().get_Int_Value());
		assertTrue(q.verify_filtering("?x", new ZalvirioID(61, 0, 0)));
		assertFalse(q.verify_filtering("?x", new ZalvirioID(47, 0, 0)));
		assertTrue(q.verify_filtering("?y", new ZalvirioID(1, 0, 0)));
	}

	@Test
	void decomposesIntoOutAndInStars() {
		Query q = new Query(TEXT);
		// Out stars are keyed by subject, in stars by object, constant 5000 included; in string
		// order "5000" sorts before "?d".
		assertEquals("[?x, ?y]", q.getOutStarQueries().keySet().toString());
		assertEquals("[5000, ?d, ?y, ?z]", q.getInStarQueries().keySet().toString());
		StarQuery x = q.IdStars.get(0);
		assertEquals("?x", x.getHead());
		assertTrue(x.isOut());
		assertEquals("{1, 2}", x.getSignature().toString());
		assertEquals("{0, 1, 2}", x.getNodeSignature().toString());
		assertEquals("[?x, ?y, ?z]", x.getVariables().toString());
		StarQuery y = q.getInStarQueries().get("?y");
		assertFalse(y.isOut());
		assertEquals("{1}", y.getSignature().toString());
		// ?y heads two stars, its out star for labels 4 and 5 and its in star from ?x 1 ?y; each
		// listed star must report ?y as head.
		assertEquals(2, Query.Heads.get(q.nodes.get("?y")).size());
		for (int star : Query.Heads.get(q.nodes.get("?y")))
			assertEquals("?y", q.IdStars.get(star).getHead());
		assertEquals("[(?x, 0)]", q.getInIndex().get("?y").get(1).toString());
	}

	@Test
	void regexFilterMatchesTheWholeDecodedValue() {
		// The test plans the query, calls updateStructs and sets the best plan before asking which
		// level and hyper-edge hold ?d.
		Query q = new Query(TEXT);
		Algo02.finalResults.clear();
		new Algo02(q);
		PhysicalPlan plan = Algo02.finalResults.get(0);
		plan.updateStructs();
		q.setBestPlan(plan);
		Pair<Integer, Integer> d = plan.findLevelHyperEdge("?d");
		assertTrue(q.varRegexBounded(d.getT(), d.getU()));
		// '*isHere*' is expected to match any text containing isHere, even inside other
		// characters, and to reject null.
		for (String value : new String[] { "isHere", "<a-isHere.b>", "no", null }) {
			ZalvirioID id = new ZalvirioID(1, 0, 0);
			id.set_String_ID_Value(value);
			assertEquals(value != null && value.contains("isHere"), q.satisfyRegexBound(d.getT(), d.getU(), id), value);
		}
	}

	@Test
	void notInComparesTypeAndText() {
		// notIn is false only for an element of equal type and text, so CnstParam "?x" counts as
		// absent beside VarParam "?x".
		java.util.LinkedList<ProjectParam> list = new java.util.LinkedList<>(List.of(new VarParam("?x"), new FuncParam("count(?y)")));
		assertFalse(Query.notIn(new VarParam("?x"), list));
		assertFalse(Query.notIn(new FuncParam("count(?y)"), list));
		assertTrue(Query.notIn(new FuncParam("count(?z)"), list));
		assertTrue(Query.notIn(new CnstParam("?x"), list));
	}

	@Test
	void aCallMayHoldANestedCall() {
		// The outer list holds the inner call by its name "g", then ?z; the inner call's own
		// arguments are reached by casting the first entry.
		FuncParam f = new FuncParam("f(g(?x,?y),?z)");
		assertEquals(List.of("g", "?z"), values(f.getParamsList()));
		assertEquals(List.of("?x", "?y"), values(((FuncParam) f.getParamsList().getFirst()).getParamsList()));
		assertFalse(f.equals(new FuncParam("f(?x,?z)")));
	}

	@Test
	void eachPlannedQueryGetsOnlyItsOwnDistances() {
		// Another query is planned first, so q's distances are checked against ones generated for
		// q alone.
		new Algo02(new Query("?a 1 ?b;?b 2 ?c;?c 3 ?d"));
		Query q = new Query("?x 1 ?y;?z 2 ?w");
		new Algo02(q);
		Distances own = new Distances();
		own.generate_Distances(q);
		assertEquals(own, q.distances);
	}

	@Test
	void everyPlanCoversEveryPattern() {
		Query q = new Query(TEXT);
		Algo02.finalResults.clear();
		new Algo02(q);
		assertFalse(Algo02.finalResults.isEmpty());
		for (PhysicalPlan plan : Algo02.finalResults)
			for (String pattern : new String[] { "?x 1 ?y", "?x 2 ?z", "?y 4 ?d", "?y 5 5000" }) {
				String[] p = pattern.split(" ");
				// For an out star the pattern's subject is the head and its object the edge
				// target; for an in star the two swap.
				assertTrue(plan.getStarQueriesLevels().values().stream().anyMatch(sq -> sq.getEdges().contains(
						new QueryNodeEdge(Integer.parseInt(p[1]), sq.isOut() ? p[2] : p[0])) && sq.getHead().equals(sq.isOut() ? p[0] : p[2])),
						pattern + " in " + plan.getStarQueriesLevels());
			}
	}
}

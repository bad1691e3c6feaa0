/*
 * Parses a ';'-separated text into select, order by and filter clauses plus whitespace-split
 * triple patterns. It then builds its star decomposition in a fixed order. First, every subject
 * and object gets a dense node id. Next, each pattern adds an edge to its subject's out star, an
 * edge to its object's in star, and an entry to the in index. Finally, stars are numbered and
 * given predicate and node signatures. Range filters become numeric codes that verify_filtering
 * checks, while 'matches' filters become regexes that satisfyRegexBound applies once setBestPlan
 * has been called.
 */
package zalvirio.query;

import zalvirio.optimizer.Distances;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.ZalvirioID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A query parsed from text (clauses separated by ';') and decomposed into star queries: one out
 * star per subject and one in star per object.
 */
public class Query implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each subject/object label to an id 0..n-1, in order of first appearance.
	 */
	public TreeMap<String, Integer> nodes = new TreeMap<String, Integer>();

	/**
	 * Star id to star; star 0 is the out star of the first pattern's subject.
	 */
	public TreeMap<Integer, StarQuery> IdStars = new TreeMap<Integer, StarQuery>();

	/**
	 * Node id to the ids of the stars it heads.
	 */
	public static TreeMap<Integer, ArrayList<Integer>> Heads = new TreeMap<Integer, ArrayList<Integer>>();

	public Distances distances;

	/**
	 * Variable to (code, (single or upper value, lower value)), with the codes that
	 * StarQuery.getbounds reads.
	 */
	public TreeMap<String, Pair<Integer, Pair<String, String>>> filtersMethods = new TreeMap<String, Pair<Integer, Pair<String, String>>>();

	/**
	 * Variable to the compiled pattern of its matches filter; an id's whole string value must
	 * match it.
	 */
	private TreeMap<String, Pattern> regexFilters = new TreeMap<String, Pattern>();
	private TreeMap<String, StarQuery> outStars = new TreeMap<String, StarQuery>();
	private TreeMap<String, StarQuery> inStars = new TreeMap<String, StarQuery>();
	/**
	 * Object label to pattern label to the (subject, pattern index) pairs that reach that object,
	 * in pattern order.
	 */
	private TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> inIndex = new TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>>();
	/**
	 * Constant node label to its id; extract_csts fills it from the node labels, and addConst can
	 * overwrite entries.
	 */
	private TreeMap<String, ZalvirioID> consts = new TreeMap<String, ZalvirioID>();
	/**
	 * Pattern label to a type string whose first character getArcRange returns; arcDomains is read
	 * the same way by getArcDomain.
	 */
	private TreeMap<Integer, String> arcRanges = new TreeMap<Integer, String>();
	private TreeMap<Integer, String> arcDomains = new TreeMap<Integer, String>();
	private TreeMap<String, String> varsTypes = new TreeMap<String, String>();
	/**
	 * Each pattern as its split tokens: subject, integer label, object; any further tokens are
	 * ignored.
	 */
	private ArrayList<String[]> patterns = new ArrayList<String[]>();
	/**
	 * Stays null when the text has no select clause; a later select clause replaces an earlier
	 * one.
	 */
	private LinkedList<ProjectParam> projectParams;
	/**
	 * The order by params, with a flag that the constructor always sets to true.
	 */
	private Pair<LinkedList<ProjectParam>, Boolean> orderingVars;
	private PhysicalPlan bestPlan;

	public Query(String text)
	{
		for (String clause : text.split(";"))
		{
			clause = clause.trim();
			if (clause.isEmpty())
				continue;
			// The prefixes include their trailing space, so a bare "select" after trimming falls
			// through to the pattern branch.
			if (clause.startsWith("select "))
				projectParams = parseParams(clause.substring(7));
			else if (clause.startsWith("order by "))
				orderingVars = new Pair<LinkedList<ProjectParam>, Boolean>(parseParams(clause.substring(9)), true);
			else if (clause.startsWith("filter "))
				parseFilter(clause.substring(7).trim());
			else
				patterns.add(clause.split("\\s+"));
		}
		// Heads is static, so each construction replaces the map that every Query shares;
		// afterwards it describes only the most recently built query.
		Heads = new TreeMap<Integer, ArrayList<Integer>>();
		for (String[] p : patterns)
		{
			// Node ids follow first appearance, subject before object: for "?x 1 ?y;?x 2 ?z" they
			// are ?x 0, ?y 1 and ?z 2.
			addNode(p[0]);
			addNode(p[2]);
		}
		for (int i = 0; i < patterns.size(); i++)
		{
			String[] p = patterns.get(i);
			// A label that is not an integer throws NumberFormatException here.
			int label = Integer.parseInt(p[1]);
			addEdge(outStars, p[0], true, label, p[2]);
			addEdge(inStars, p[2], false, label, p[0]);
			if (!inIndex.containsKey(p[2]))
				inIndex.put(p[2], new TreeMap<Integer, ArrayList<Pair<String, Integer>>>());
			if (!inIndex.get(p[2]).containsKey(label))
				inIndex.get(p[2]).put(label, new ArrayList<Pair<String, Integer>>());
			inIndex.get(p[2]).get(label).add(new Pair<String, Integer>(p[0], i));
		}
		// Stars are numbered node by node, out star before in star.
		for (Map.Entry<Integer, String> n : orderedNodes().entrySet())
		{
			// Continuing the example, ?x heads out star 0, ?y heads in star 1 and ?z heads in star
			// 2, so Heads becomes {0=[0], 1=[1], 2=[2]}.
			Heads.put(n.getKey(), new ArrayList<Integer>());
			for (StarQuery sq : new StarQuery[] { outStars.get(n.getValue()), inStars.get(n.getValue()) })
				if (sq != null)
				{
					sq.setSignature(sq.getPredicatesSignature());
					// The node signature has one bit per node id, set for the head and for every
					// node its edges reach; for out star 0 above, that is bits 0, 1 and 2.
					sq.setNodeSignatureLenght(nodes.size());
					sq.getNodeSignature().set(nodes.get(sq.getHead()));
					for (QueryNodeEdge e : sq.getEdges())
						sq.getNodeSignature().set(nodes.get(e.getNodeLabel()));
					// A star's id is the number of stars already numbered, so ids run from 0 with
					// no gaps.
					Heads.get(n.getKey()).add(IdStars.size());
					IdStars.put(IdStars.size(), sq);
				}
		}
	}

	private TreeMap<Integer, String> orderedNodes()
	{
		// nodes is sorted by label text, so inverting it lets stars be numbered by first
		// appearance rather than alphabetically.
		TreeMap<Integer, String> ordered = new TreeMap<Integer, String>();
		for (Map.Entry<String, Integer> n : nodes.entrySet())
			ordered.put(n.getValue(), n.getKey());
		return ordered;
	}

	private void addNode(String label)
	{
		// A new label takes the current size as its id, which keeps ids dense; a repeated label
		// keeps its first id.
		if (!nodes.containsKey(label))
			nodes.put(label, nodes.size());
	}

	private void addEdge(TreeMap<String, StarQuery> stars, String head, boolean isOut, int label, String node)
	{
		if (!stars.containsKey(head))
		{
			StarQuery sq = new StarQuery();
			sq.setHead(head);
			sq.setOut(isOut);
			sq.SetHeadId(nodes.get(head));
			if (head.startsWith("?"))
				sq.getVariables().add(head);
			stars.put(head, sq);
		}
		stars.get(head).addNoeud(new QueryNodeEdge(label, node));
		// Only '?' nodes are recorded as variables; constant targets remain plain edges.
		if (node.startsWith("?"))
			stars.get(head).getVariables().add(node);
	}

	/**
	 * Splits on the commas that stand outside parentheses.
	 */
	private static LinkedList<ProjectParam> parseParams(String text)
	{
		LinkedList<ProjectParam> params = new LinkedList<ProjectParam>();
		int depth = 0, start = 0;
		// The loop runs one step past the end and treats that step as a comma, which flushes the
		// last param. For example, "?a, sum(?b, ?c), 5" yields VarParam ?a, FuncParam sum(?b, ?c)
		// and CnstParam 5.
		for (int i = 0; i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : ',';
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0)
			{
				String par = text.substring(start, i).trim();
				// A '?' prefix takes precedence over parentheses, and any other text without '('
				// becomes a constant.
				if (par.startsWith("?"))
					params.add(new VarParam(par));
				else if (par.contains("("))
					params.add(new FuncParam(par));
				else
					params.add(new CnstParam(par));
				start = i + 1;
			}
		}
		return params;
	}

	/**
	 * "?v OP n", "?v OP n and ?v OP m", or "?v matches 'pattern'" where '*' is any run of
	 * characters.
	 */
	private void parseFilter(String text)
	{
		// The split stops at three tokens, so the rest of the text, spaces included, stays in
		// t[2]; text with fewer than two tokens throws.
		String[] t = text.split("\\s+", 3);
		if (t[1].equals("matches"))
		{
			// Outer single quotes are stripped, each piece between '*' characters is quoted
			// literally, and the pieces are joined by ".*". For example, 'ab*c' becomes
			// \Qab\E.*\Qc\E, and the -1 limit lets a trailing '*' still add a final ".*".
			String pattern = t[2].trim().replaceAll("^'|'$", "");
			String[] parts = pattern.split("\\*", -1);
			String regex = "";
			for (int i = 0; i < parts.length; i++)
				regex += (i > 0 ? ".*" : "") + Pattern.quote(parts[i]);
			regexFilters.put(t[0], Pattern.compile(regex));
			return;
		}
		String[] conditions = text.split("\\s+and\\s+");
		if (conditions.length == 1)
		{
			// Single-bound codes are: < is 1, <= is 2, > is 3, and any other operator, >=
			// included, is 6, which verify_filtering reads as >=. The value is stored with a null
			// second part.
			int code = t[1].equals("<") ? 1 : t[1].equals("<=") ? 2 : t[1].equals(">") ? 3 : 6;
			filtersMethods.put(t[0], new Pair<Integer, Pair<String, String>>(code, new Pair<String, String>(t[2].trim(), null)));
			return;
		}
		String[] lower = conditions[0].split("\\s+");
		String[] upper = conditions[1].split("\\s+");
		// The bound whose operator starts with '<' becomes the upper one, so both orders of the
		// two conditions parse alike; t[0], the first condition's variable, keys the entry.
		if (lower[1].startsWith("<"))
		{
			lower = upper;
			upper = conditions[0].split("\\s+");
		}
		// Range codes are: > with < is 4, > with <= is 5, >= with < is 7, and >= with <= is 8. For
		// example, "?v >= 3 and ?v < 10" gives code 7 and stores (10, 3), upper bound first.
		int code = lower[1].equals(">") ? (upper[1].equals("<") ? 4 : 5) : (upper[1].equals("<") ? 7 : 8);
		filtersMethods.put(t[0], new Pair<Integer, Pair<String, String>>(code, new Pair<String, String>(upper[2], lower[2])));
	}

	public void extract_csts()
	{
		// Each non-variable label must parse as a long, or ZalvirioID throws; both segments are
		// set to 0.
		for (String label : nodes.keySet())
			if (!label.startsWith("?"))
				consts.put(label, new ZalvirioID(label, 0, 0, 'l'));
	}

	public void addConst(String label, ZalvirioID id)
	{
		consts.put(label, id);
	}

	public TreeMap<String, ZalvirioID> getConsts()
	{
		return consts;
	}

	public void addArcRange(int label, String type)
	{
		arcRanges.put(label, type);
	}

	public void addArcDomain(int label, String type)
	{
		arcDomains.put(label, type);
	}

	public char getArcRange(int label)
	{
		// A label with no registered type reads as 'l'.
		return arcRanges.getOrDefault(label, "l").charAt(0);
	}

	public char getArcDomain(int label)
	{
		return arcDomains.getOrDefault(label, "l").charAt(0);
	}

	/**
	 * Types each variable from the labels around it: an object from the range, a subject from the
	 * domain; the first one found stays.
	 */
	public void extractVarsTypes()
	{
		for (String[] p : patterns)
		{
			int label = Integer.parseInt(p[1]);
			// Within one pattern, the object's range is tried before the subject's domain; this
			// decides the type of a variable that is both subject and object.
			if (p[2].startsWith("?") && arcRanges.containsKey(label))
				varsTypes.putIfAbsent(p[2], arcRanges.get(label));
			if (p[0].startsWith("?") && arcDomains.containsKey(label))
				varsTypes.putIfAbsent(p[0], arcDomains.get(label));
		}
	}

	public TreeMap<String, String> getVarsTypes()
	{
		return varsTypes;
	}

	public TreeMap<String, StarQuery> getOutStarQueries()
	{
		return outStars;
	}

	public TreeMap<String, StarQuery> getInStarQueries()
	{
		return inStars;
	}

	public TreeMap<String, TreeMap<Integer, ArrayList<Pair<String, Integer>>>> getInIndex()
	{
		return inIndex;
	}

	public LinkedList<ProjectParam> getProjectParams()
	{
		return projectParams;
	}

	public Pair<LinkedList<ProjectParam>, Boolean> getOrderingVars()
	{
		return orderingVars;
	}

	/**
	 * The select list's variables when it holds an aggregate function, else null.
	 */
	public LinkedList<ProjectParam> getGroupingParams()
	{
		if (projectParams == null)
			return null;
		// Constants stay out of the group key; only 'v' params join it, in select order.
		LinkedList<ProjectParam> grouping = new LinkedList<ProjectParam>();
		boolean aggregates = false;
		for (ProjectParam p : projectParams)
		{
			if (p.getType() == 'f')
				aggregates = true;
			else if (p.getType() == 'v')
				grouping.add(p);
		}
		return aggregates ? grouping : null;
	}

	/**
	 * With order by, the select params that are not ordering params; else null.
	 */
	public LinkedList<ProjectParam> getProjectNotOrderingParams()
	{
		if (orderingVars == null)
			return null;
		// Without a select clause the result is empty rather than null.
		LinkedList<ProjectParam> rest = new LinkedList<ProjectParam>();
		if (projectParams != null)
			for (ProjectParam p : projectParams)
				if (notIn(p, orderingVars.getT()))
					rest.add(p);
		return rest;
	}

	public ArrayList<Pair<Boolean, Integer>> getMappingsGroupOrderKeys()
	{
		// Requires an order by clause and a select clause; a variable param also needs a function
		// in select, since getGroupingParams returns null otherwise.
		return mappingsInGroupedRow(orderingVars.getT());
	}

	public ArrayList<Pair<Boolean, Integer>> getMappingsGroupOrderValues()
	{
		return mappingsInGroupedRow(getProjectNotOrderingParams());
	}

	/**
	 * Where each param stands in a grouped row: (true, index in the group key) for a variable,
	 * (false, index among the aggregates) for a function.
	 */
	private ArrayList<Pair<Boolean, Integer>> mappingsInGroupedRow(LinkedList<ProjectParam> params)
	{
		ArrayList<Pair<Boolean, Integer>> mappings = new ArrayList<Pair<Boolean, Integer>>();
		LinkedList<ProjectParam> functions = new LinkedList<ProjectParam>(projectParams);
		functions.removeIf(p -> p.getType() != 'f');
		for (ProjectParam p : params)
		{
			// For example, with select ?a, ?c plus an aggregate, the group key is [?a, ?c], so ?c
			// maps to (true, 1). A param found nowhere, such as a constant, adds no entry, so the
			// result can be shorter than params.
			LinkedList<ProjectParam> among = p.getType() == 'f' ? functions : getGroupingParams();
			for (int i = 0; i < among.size(); i++)
				if (among.get(i).getType() == p.getType() && p.equals(among.get(i)))
					mappings.add(new Pair<Boolean, Integer>(p.getType() != 'f', i));
		}
		return mappings;
	}

	/**
	 * True when no element of list equals p; params of another type never do.
	 */
	public static boolean notIn(ProjectParam p, LinkedList<ProjectParam> list)
	{
		for (ProjectParam x : list)
			if (x.getType() == p.getType() && p.equals(x))
				return false;
		return true;
	}

	public void setBestPlan(PhysicalPlan plan)
	{
		this.bestPlan = plan;
	}

	public boolean varRegexBounded(int level, int position)
	{
		// Requires setBestPlan first; the plan turns a (level, position) pair into the variable
		// name the filters are keyed by.
		return regexFilters.containsKey(bestPlan.getVarFromIds(level, position));
	}

	public boolean satisfyRegexBound(int level, int position, ZalvirioID id)
	{
		String value = id.get_String_ID_Value();
		// An id with no string value fails the filter; callers check varRegexBounded first, since
		// an unfiltered variable has no pattern here.
		return value != null && regexFilters.get(bestPlan.getVarFromIds(level, position)).matcher(value).matches();
	}

	/**
	 * False only when var has a range filter that id breaks.
	 */
	public boolean verify_filtering(String var, ZalvirioID id)
	{
		if (!filtersMethods.containsKey(var))
			return true;
		int code = filtersMethods.get(var).getT();
		// The bounds are parsed again on every call, and the id's value is truncated to a long, so
		// an average of 2.5 is tested as 2.
		long v = id.get_Long_Value();
		long first = Long.parseLong(filtersMethods.get(var).getU().getT());
		// For example, "filter ?v < 5" stores code 1 and "5", so an id of 4 passes and an id of 5
		// fails.
		if (code <= 3 || code == 6)
			return code == 1 ? v < first : code == 2 ? v <= first : code == 3 ? v > first : v >= first;
		long lower = Long.parseLong(filtersMethods.get(var).getU().getU());
		// Codes 4 and 5 exclude the lower bound while 7 and 8 include it; codes 4 and 7 exclude
		// the upper bound. With code 7, lower 3 and upper 10, the value 3 passes and 10 fails.
		boolean aboveLower = code == 4 || code == 5 ? v > lower : v >= lower;
		boolean belowUpper = code == 4 || code == 7 ? v < first : v <= first;
		return aboveLower && belowUpper;
	}
}

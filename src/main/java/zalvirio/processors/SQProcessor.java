/*
 * Matches one level of a star-query plan against data stars and emits partial matches as
 * hyperedges. run takes data stars from the TSBuffer. At level 0 it builds hyperedges straight
 * from them; at later levels it joins each star with the previous level's hyperedges read from the
 * input ProcessingBuffer. Results go to the output buffer. Positions restricted by a regex at this
 * level are passed to the triple store, which the constructor links back to this processor, and
 * hyperedges queued through addHyperEdgeToDelete are dropped at the end of each pass. The level
 * index id selects the star query and decides which variables count as already bound.
 */
package zalvirio.processors;

import zalvirio.Buffers.AggBuffer;
import zalvirio.Buffers.ProcessingBuffer;
import zalvirio.Buffers.TSBuffer;
import zalvirio.query.Query;
import zalvirio.query.QueryNodeEdge;
import zalvirio.query.StarQuery;
import zalvirio.structs.DataStar;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Lattice;
import zalvirio.structs.LatticeNode;
import zalvirio.structs.MapNode;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.TreeSet;

public class SQProcessor {

	/**
	 * Star query of this level, taken from the plan by id in both constructors.
	 */
	StarQuery starQuery;
	private ProcessingBuffer outBuffer;
	private ProcessingBuffer inBuffer;
	private TSBuffer tsBuffer;
	TripleStore Ts;
	/**
	 * Level index in the plan; it is compared with the binding level of variables, so a variable
	 * counts as open here when its level is at or above id.
	 */
	int id;
	private Query query;
	private PhysicalPlan plan;
	/**
	 * Ids of output hyperedges queued by addHyperEdgeToDelete; filterNoValidHyperEdges empties it
	 * at the end of each pass.
	 */
	private TreeSet<Integer> hyperEdgesToDelete;

	// Forward Lattice
	Lattice fLattice;
	
	// Backward Lattice
	Lattice bLattice;

	public SQProcessor(int id, ProcessingBuffer inBuffer, ProcessingBuffer outBuffer, TripleStore tripleStore,
			TSBuffer buffer, Query query, PhysicalPlan plan, Lattice forwardLattice, Lattice backwardLattice) {
		this.id = id;
		setInBuffer(inBuffer);
		setOutBuffer(outBuffer);
		setTsBuffer(buffer);
		this.query = query;
		this.plan = plan;
		this.starQuery = plan.getStarQueriesLevels().get(id);
		hyperEdgesToDelete = new TreeSet<Integer>();
		Ts = tripleStore;
		Ts.setSQProcessor(this);
		
		fLattice = forwardLattice;
		bLattice = backwardLattice;
	}

	/**
	 * Sets only id, query, plan and starQuery; the buffers, triple store, deletion set and
	 * lattices stay null, so run, filterNoValidHyperEdges and getSegmentsSatifyingSQ need the
	 * other constructor.
	 */
	public SQProcessor(int id, Query query, PhysicalPlan plan) {
		this.id = id;
		this.query = query;
		this.plan = plan;
		this.starQuery = plan.getStarQueriesLevels().get(id);
	}

	/**
	 * Dispatches on level and direction, then ends the pass with the dictionary extractor and the
	 * deletion filter. Codes: 0 for a full output buffer (or input still pending at later levels),
	 * 1 when a variable head drained the TSBuffer, 2 when an instantiate method left room, -1 when
	 * a constant head found no match.
	 */
	public int run() {
		int outputCode = 0;
		if (this.id == 0) {
			// Head bound to a plan variable: every star is matched, and the head itself is stored
			// in each hyperedge at the variable's position.
			if (this.plan.getVariables().containsKey(this.starQuery.getHead())) {
				if (this.starQuery.isOut()) {
					TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = this.Generate_Out_Not_Yet_Instantiated();
					outputCode = this.find_Var_Mappings(not_yet_Instantiated, this.starQuery.getHead());
				} else {
					TreeMap<Integer, TreeSet<String>> not_yet_Instantiated = this
							.Generate_In_Not_Yet_Instantiated(this.starQuery, 0);
					outputCode = this.find_Var_Mappings(not_yet_Instantiated, this.starQuery.getHead());
				}
			} else if (this.starQuery.isOut()) {
				TreeMap<Integer, TreeSet<String>> edges = this.Generate_Out_Not_Yet_Instantiated();
				outputCode = this.instantiate_First_Constant(edges, id);
			} else {
				TreeMap<Integer, TreeSet<String>> edges = this.Generate_In_Not_Yet_Instantiated(this.starQuery, 0);
				outputCode = this.instantiate_First_Constant(edges, id);
			}
		} else if (this.starQuery.isOut()) {
			TreeMap<Integer, TreeSet<String>> Qedges = this.Generate_Out_Not_Yet_Instantiated();
			outputCode = this.instantiate_Constant(Qedges, id);
		} else {
			TreeMap<Integer, TreeSet<String>> Qedges = this.Generate_In_Not_Yet_Instantiated(this.starQuery, id);
			outputCode = this.instantiate_Constant(Qedges, id);
		}
		// Runs after matching, so the needs registered by addStringNeedsToTripleStore during this
		// pass are handled before the filter below.
		Ts.runDicoExtractor();

		filterNoValidHyperEdges();

		// Repeats the pass while a non-last level has a full output buffer that is not yet
		// processable; the recursive result is discarded, so the first pass's code is returned.
		if ((outputCode == 0) && (id < plan.getNbStarQueries() - 1) && (!outBuffer.is_Processable()))
			run();
		return outputCode;
	}

	/**
	 * Walks predecessor links from the given level down to the level where var is bound, then
	 * reads the node at var's position. Example: var bound at level 1, position 2, called with
	 * level 3, hops twice (i = 3, 2) and returns node 2 of that level-1 hyperedge; a chain that
	 * ends early gives null.
	 */
	public ZalvirioID get_node_mapping(String var, HyperEdge he, int level) {
		HyperEdge tmpEdge = he;
		Pair<Integer, Integer> neededlevel = this.plan.findLevelHyperEdge(var);

		for (int i = level; i > neededlevel.getT(); i--) {
			if (tmpEdge != null)
				tmpEdge = tmpEdge.getPredecessor();
		}
		if (tmpEdge != null)
			return tmpEdge.getNodeList().get(neededlevel.getU());
		else
			return null;

	}

	/**
	 * Maps each edge label to the values it must take. Constants appear as written, and variables
	 * bound below level are read from HEdge via get_node_mapping at level - 1. Variables bound at
	 * level or later are left out. At level 0 no variable qualifies, so HEdge may be null there.
	 */
	public TreeMap<Integer, TreeSet<String>> Generate_Out_Instantiated(HyperEdge HEdge, StarQuery sq, int level) {
		TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();

		for (QueryNodeEdge qn : sq.getEdges()) {
			if (this.plan.getVariables().containsKey(qn.getNodeLabel())
					&& this.plan.getVariables().get(qn.getNodeLabel()).getU().getT() < level) {
				if (res.containsKey(qn.getEdgeLabel()))
					res.get(qn.getEdgeLabel()).add(get_node_mapping(qn.getNodeLabel(), HEdge, level - 1).getValue());
				else {
					TreeSet<String> scndNodes = new TreeSet<String>();
					scndNodes.add(get_node_mapping(qn.getNodeLabel(), HEdge, level - 1).getValue());
					res.put(qn.getEdgeLabel(), scndNodes);
				}
			} else if (!this.plan.getVariables().containsKey(qn.getNodeLabel())) {
				if (res.containsKey(qn.getEdgeLabel()))
					res.get(qn.getEdgeLabel()).add(qn.getNodeLabel());
				else {
					TreeSet<String> scndNodes = new TreeSet<String>();
					scndNodes.add(qn.getNodeLabel());
					res.put(qn.getEdgeLabel(), scndNodes);
				}
			}
		}
		return res;
	}

	/**
	 * Same idea for incoming edges, using the query's in-index for sq's head; a null HEdge gives
	 * an empty map at level 0 and null at any other level.
	 */
	public TreeMap<Integer, TreeSet<String>> Generate_In_Instantiated(HyperEdge HEdge, StarQuery sq, int level) {
		TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();
		if (HEdge != null) {
			Iterator<Entry<Integer, ArrayList<Pair<String, Integer>>>> it = this.query.getInIndex().get(sq.getHead())
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Integer, ArrayList<Pair<String, Integer>>> en = it.next();
				for (Pair<String, Integer> node : en.getValue()) {

					if (this.plan.getVariables().containsKey(node.getT())
							&& this.plan.getVariables().get(node.getT()).getU().getT() <= level - 1) {
						if (res.containsKey(en.getKey()))
							res.get(en.getKey()).add(get_node_mapping(node.getT(), HEdge, level - 1).getValue());
						else {
							TreeSet<String> scndNodes = new TreeSet<String>();
							scndNodes.add(get_node_mapping(node.getT(), HEdge, level - 1).getValue());
							res.put(en.getKey(), scndNodes);
						}
					}
				}
			}
			return res;

		} else {
			if (level == 0)
				return res;
			else
				return null;
		}
	}

	/**
	 * Collects, per edge label, the variable node labels bound at this level or later; these stay
	 * open for get_arc_mappings to match.
	 */
	public TreeMap<Integer, TreeSet<String>> Generate_Out_Not_Yet_Instantiated() {
		TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();

		for (QueryNodeEdge qn : this.starQuery.getEdges()) {
			if (this.plan.getVariables().containsKey(qn.getNodeLabel())
					&& this.plan.getVariables().get(qn.getNodeLabel()).getU().getT() >= id) {
				if (res.containsKey(qn.getEdgeLabel())) {
					res.get(qn.getEdgeLabel()).add(qn.getNodeLabel());
				} else {
					TreeSet<String> nodes = new TreeSet<String>();
					nodes.add(qn.getNodeLabel());
					res.put(qn.getEdgeLabel(), nodes);
				}

			}
		}
		return res;
	}

	/**
	 * Incoming counterpart of Generate_Out_Not_Yet_Instantiated, with the level threshold passed
	 * in rather than taken from id.
	 */
	public TreeMap<Integer, TreeSet<String>> Generate_In_Not_Yet_Instantiated(StarQuery sq, int level) {
		TreeMap<Integer, TreeSet<String>> res = new TreeMap<Integer, TreeSet<String>>();
		Iterator<Entry<Integer, ArrayList<Pair<String, Integer>>>> it = this.query.getInIndex().get(sq.getHead())
				.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, ArrayList<Pair<String, Integer>>> en = it.next();
			for (Pair<String, Integer> node : en.getValue()) {
				if (this.plan.getVariables().containsKey(node.getT())
						&& this.plan.getVariables().get(node.getT()).getU().getT() >= level) {
					if (res.containsKey(en.getKey()))
						res.get(en.getKey()).add(node.getT());
					else {
						TreeSet<String> nodes = new TreeSet<String>();
						nodes.add(node.getT());
						res.put(en.getKey(), nodes);
					}
				}
			}
		}
		return res;
	}

	/**
	 * Matches the query nodes of one arc label against that label's data targets. Returns null
	 * when the data star lacks the label, a constant is absent, variables outnumber the remaining
	 * targets, or variables exist but MapNode finds no mapping. With only constants it returns an
	 * empty list.
	 */
	public ArrayList<ArrayList<ZalvirioID>> get_arc_mappings(TreeSet<ZalvirioID> dataNodes, TreeSet<String> arcNodes,
			char nodeType) {
		// Works on a copy, so the removals below leave the data star's own set intact.
		TreeSet<ZalvirioID> dataNodesTmp = null;
		if (dataNodes != null)
			dataNodesTmp = (TreeSet<ZalvirioID>) dataNodes.clone();

		ArrayList<ArrayList<ZalvirioID>> FinalResults = new ArrayList<ArrayList<ZalvirioID>>();
		Iterator<String> it = arcNodes.iterator();
		ArrayList<String> TMParcNodes = new ArrayList<String>();

		if (dataNodesTmp == null)
			return null;

		while (it.hasNext()) {
			String en = it.next();
			// Labels starting with ? are variables. Constants are compared as ZalvirioIDs built
			// with zero fields and the arc's node type, and a matched one is removed so no
			// variable can map to it too.
			if (en.startsWith("?")) {
				TMParcNodes.add(en);
			} else if (!dataNodesTmp.contains(new ZalvirioID(en, 0, 0, nodeType)))
				return null;
			else
				dataNodesTmp.remove(new ZalvirioID(en, 0, 0, nodeType));
		}

		// Example: arc nodes {?x, ?y} against a single remaining target return null here before
		// MapNode runs.
		if (TMParcNodes.size() > dataNodesTmp.size())
			return null;

		ArrayList<ZalvirioID> mappings = new ArrayList<ZalvirioID>();
		// MapNode fills FinalResults with the variable mappings
		new MapNode(mappings, dataNodesTmp, TMParcNodes, TMParcNodes.size(), FinalResults, query,
				TMParcNodes.size());

		if ((TMParcNodes.size() > 0) && (FinalResults.isEmpty()))
			return null;

		return FinalResults;

	}

	/**
	 * Level-0 matching with a variable head: consumes stars while the output buffer accepts more.
	 * Label mappings are combined by cross product, so label A with 2 mappings and label B with 3
	 * give 6 hyperedges. A failing label drops the whole star. Returns 0 when stopped by a full
	 * output buffer and 1 when the TSBuffer ran out.
	 */
	public int find_Var_Mappings(TreeMap<Integer, TreeSet<String>> edgeLabels, String var) {
		
		ArrayList<HyperEdge> res = new ArrayList<HyperEdge>();
		ArrayList<ArrayList<ZalvirioID>> tmpEdge = new ArrayList<ArrayList<ZalvirioID>>();
		ArrayList<ArrayList<ZalvirioID>> tmpDataStar = new ArrayList<ArrayList<ZalvirioID>>();
		ArrayList<ArrayList<ZalvirioID>> tmpNewDataStar = new ArrayList<ArrayList<ZalvirioID>>();
		
		// Positions restricted by a regex at this level, or null when there are none.
		TreeSet<Integer> ls = plan.levelIsRegexRestrined(id);

		while ((this.getOutBuffer().can_Add()) && (!this.getTsBuffer().isEmpty())) {
			
			DataStar d = this.getTsBuffer().getFirstElement().getU();
			
			res.clear();
			tmpDataStar.clear();

			Iterator<Entry<Integer, TreeSet<String>>> it = edgeLabels.entrySet().iterator();
			
			while (it.hasNext()) {
				Entry<Integer, TreeSet<String>> en = it.next();
				
				// tmpEdge is null after a failed label of the previous star, hence the guard.
				if (tmpEdge != null)
					tmpEdge.clear();
				
				if (this.starQuery.isOut()) {
					tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(),
							this.query.getArcRange(en.getKey()));
				} else {
					tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(),
							this.query.getArcDomain(en.getKey()));
				}

				if (tmpEdge == null) {
					tmpDataStar.clear();
					break;
				}
				if (tmpDataStar.size() == 0) {

					for (ArrayList<ZalvirioID> m : tmpEdge) {
						// Only the first label's mappings get the star's head inserted at var's
						// position, so each combined list carries it once.
						if (var != null)
							m.add(this.plan.findLevelHyperEdge(var).getU(), d.head);
						tmpDataStar.add(m);

					}
				} else {

					tmpNewDataStar.clear();
					for (ArrayList<ZalvirioID> i : tmpDataStar) {
						for (ArrayList<ZalvirioID> j : tmpEdge) {
							// Each pair is joined on a clone, so one left-hand mapping can be
							// reused with every right-hand one.
							ArrayList<ZalvirioID> l = (ArrayList<ZalvirioID>) i.clone();
							l.addAll(j);
							tmpNewDataStar.add(l);
						}
					}
					tmpDataStar = (ArrayList<ArrayList<ZalvirioID>>) tmpNewDataStar.clone();
				}
			}

			for (ArrayList<ZalvirioID> tmps : tmpDataStar) {
				HyperEdge hd = new HyperEdge();
				hd.setNodeList(tmps);
				res.add(hd);
			}

			// The star is consumed even when it produced no hyperedge.
			this.getTsBuffer().removeFirstElement();

			if (ls != null)
				addStringNeedsToTripleStore(res, ls, d.getSource_SG());

			System.out.println(id);

			// Level-0 hyperedges extend nothing, hence the null predecessor.
			this.getOutBuffer().addAll(null, res);
		}
		if (!this.getOutBuffer().can_Add()) {
			return 0;
		} else {
			return 1;
		}

	}
	
	/**
	 * For each hyperedge and each restricted position, sends the node at that position, the
	 * segment and the hyperedge id to the triple store's dictionary encoder.
	 */
	private void addStringNeedsToTripleStore(ArrayList<HyperEdge> res, TreeSet<Integer> ls, Integer sg) {
		for (HyperEdge he : res) {
			for (Integer pos : ls) {

				Ts.add_to_dico_encoder(sg, he.getNodeList().get(pos), pos, he.getId());
			}
		}
	}

	public TSBuffer getTsBuffer() {
		return tsBuffer;
	}

	public void setTsBuffer(TSBuffer tsBuffer) {
		this.tsBuffer = tsBuffer;
	}

	/**
	 * Same cross-product matching as find_Var_Mappings for one star, without a head column.
	 * Returns null as soon as one label fails, and an empty list when the labels carry only
	 * constants.
	 */
	public ArrayList<HyperEdge> find_Mappings(Query q, DataStar d, TreeMap<Integer, TreeSet<String>> edgeLabels) {

		ArrayList<HyperEdge> res = new ArrayList<HyperEdge>();
		ArrayList<ArrayList<ZalvirioID>> tmpEdge = new ArrayList<ArrayList<ZalvirioID>>();
		ArrayList<ArrayList<ZalvirioID>> tmpDataStar = new ArrayList<ArrayList<ZalvirioID>>();
		ArrayList<ArrayList<ZalvirioID>> tmpNewDataStar = new ArrayList<ArrayList<ZalvirioID>>();


		Iterator<Entry<Integer, TreeSet<String>>> it = edgeLabels.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, TreeSet<String>> en = it.next();
			if (tmpEdge != null)
				tmpEdge.clear();

			if (this.starQuery.isOut()) {
				tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(), this.query.getArcRange(en.getKey()));
			} else {
				tmpEdge = get_arc_mappings(d.arcs.get(en.getKey()), en.getValue(),
						this.query.getArcDomain(en.getKey()));
			}

			if (tmpEdge == null) {
				return null;
			}
			if (tmpDataStar.size() == 0) {

				tmpDataStar.addAll(tmpEdge);
			} else {
				tmpNewDataStar.clear();
				for (ArrayList<ZalvirioID> i : tmpDataStar) {
					for (ArrayList<ZalvirioID> j : tmpEdge) {
						ArrayList<ZalvirioID> l = (ArrayList<ZalvirioID>) i.clone();
						l.addAll(j);
						tmpNewDataStar.add(l);
					}
				}
				tmpDataStar = (ArrayList<ArrayList<ZalvirioID>>) tmpNewDataStar.clone();
			}
		}

		for (ArrayList<ZalvirioID> tmps : tmpDataStar) {
			HyperEdge hd = new HyperEdge();
			hd.setNodeList(tmps);
			res.add(hd);
		}
		return res;
	}

	/**
	 * Handles a constant head at level 0 and matches only the front star. The star is removed
	 * whether or not it matched; -1 means no match, 0 a full output buffer, 2 room left.
	 */
	public int instantiate_First_Constant(TreeMap<Integer, TreeSet<String>> Not_Yet_instanciated_Edges, int level) {
		
		TreeSet<Integer> ls = plan.levelIsRegexRestrined(id);

		Pair<Integer, DataStar> Sg_d = tsBuffer.getFirstElement();
		
		TreeMap<Integer, TreeSet<String>> nodes = Generate_Out_Instantiated(null, this.starQuery, level);
		
		// Open variables are merged under the same label as the constants, so get_arc_mappings
		// checks both against one target set.
		for (Entry<Integer, TreeSet<String>> en : Not_Yet_instanciated_Edges.entrySet()) {
			if (nodes.containsKey(en.getKey()))
				nodes.get(en.getKey()).addAll(en.getValue());
			else
				nodes.put(en.getKey(), en.getValue());
		}
		
		ArrayList<HyperEdge> res = find_Mappings(this.query, Sg_d.getU(), nodes);
		
		tsBuffer.removeFirstElement();
		
		if (res == null) {
			return -1;
		} else {
			
			if (ls != null)
				addStringNeedsToTripleStore(res, ls, Sg_d.getU().getSource_SG());
			
			System.out.println(id);
			this.getOutBuffer().addAll(null, res);
			if (!this.getOutBuffer().can_Add()) {
				return 0;
			} else {
				return 2;
			}
		}
	}

	public int instantiate_Constant(TreeMap<Integer, TreeSet<String>> Not_Yet_instanciated_Edges, int level) {
		TreeSet<Integer> ls = plan.levelIsRegexRestrined(id);
		// Joins each front star with predecessor hyperedges from the input buffer keyed by segment
		// and head. A star stays at the front until no hyperedge waiting on its segment and head
		// is left, so it is matched once per predecessor.
		while ((!this.getInBuffer().isEmpty()) && (this.outBuffer.can_Add()) && (!this.tsBuffer.isEmpty())) {
			Pair<Integer, DataStar> sg_ds = this.tsBuffer.getFirstElement();

			if (sg_ds == null)
				return 1;

			Pair<Integer, Pair<ZalvirioID, HyperEdge>> edge = this.getInBuffer().getNextElement(sg_ds.getT(),
					sg_ds.getU().getHead());
			// No predecessor waits on this star, so it cannot extend any hyperedge and is dropped.
			if (edge == null) {

				this.tsBuffer.removeFirstElement();
				continue;
			}
			TreeMap<Integer, TreeSet<String>> nodes = Generate_Out_Instantiated(edge.getU().getU(), this.starQuery,
					level);
			for (Entry<Integer, TreeSet<String>> en : Not_Yet_instanciated_Edges.entrySet()) {
				if (nodes.containsKey(en.getKey()))
					nodes.get(en.getKey()).addAll(en.getValue());
				else
					nodes.put(en.getKey(), en.getValue());
			}
			
			ArrayList<HyperEdge> res = find_Mappings(this.query, sg_ds.getU(), nodes);

			if (res != null) {
				// Results are added under the predecessor hyperedge they extend.
				this.outBuffer.addAll(edge.getU().getU(), res);
				
				if (ls != null)
					addStringNeedsToTripleStore(res, ls, sg_ds.getU().getSource_SG());
				
				System.out.println(id);
			}

			if (!this.inBuffer.contains(sg_ds.getT(), sg_ds.getU().getHead())) {

				this.tsBuffer.removeFirstElement();
			}
		}
		// Pending input yields 0 even when the TSBuffer ran dry; 2 comes only when input is
		// drained and the output has room.
		if (!this.getInBuffer().isEmpty()) {
			return 0;
		} else if (!this.getOutBuffer().can_Add()) {
			return 0;
		} else
			return 2;
	}

	public ProcessingBuffer getInBuffer() {
		return inBuffer;
	}

	public ProcessingBuffer getOutBuffer() {
		return outBuffer;
	}

	public void setOutBuffer(ProcessingBuffer outBuffer) {
		this.outBuffer = outBuffer;
	}

	public void setInBuffer(ProcessingBuffer inBuffer) {
		this.inBuffer = inBuffer;
	}

	public void addHyperEdgeToDelete(Integer hyperEdge) {
		this.hyperEdgesToDelete.add(hyperEdge);
	}

	/**
	 * Drops the hyperedges queued by addHyperEdgeToDelete and empties the queue afterwards on
	 * every level.
	 */
	public void filterNoValidHyperEdges() {
		
		if (this.id < plan.getNbStarQueries() - 1) {
			
			// The pair must be read before deleteHyperEdge, because removing from the store needs
			// its values; the store keeps the head while other hyperedges still wait on it. An edge
			// already taken has no pair. The loop variable hides the id field.
			for (Integer id : this.hyperEdgesToDelete) {
				Pair<Integer, ZalvirioID> pair = this.outBuffer.getHyperEdges().get(id);
				this.outBuffer.deleteHyperEdge(id);
				// Example: with two hyperedges waiting on head h in segment 4 and one deleted,
				// contains still finds the other, so the store keeps h.
				if (pair != null && !this.outBuffer.contains(pair.getT(), pair.getU()))
					this.outBuffer.getStore().removeId(pair.getT(), pair.getU());
			}
			
		} else if (this.id == plan.getNbStarQueries() - 1) {
			// At the last level no next level waits on heads, so only the hyperedges are deleted;
			// an AggBuffer then runs aggregateVerified.
			for (Integer id : this.hyperEdgesToDelete) {
				this.outBuffer.deleteHyperEdge(id);
			}
			if (this.outBuffer instanceof AggBuffer)
				((AggBuffer) this.outBuffer).aggregateVerified();
		}
		this.hyperEdgesToDelete.clear();
	}
	
	/**
	 * Gathers the segments of each lattice node that satisfies the star query's signature. It uses
	 * the forward lattice for outgoing stars and the backward one for incoming. Segments repeated
	 * across nodes are kept.
	 */
	public Integer[] getSegmentsSatifyingSQ() {
	
		ArrayList<Integer> iResult = new ArrayList<Integer>();
		
		ArrayList<LatticeNode> oResult = null;
		
		if (starQuery.isOut()) {
			oResult = fLattice.satisfying(starQuery.getSignature());
		} else {
			oResult = bLattice.satisfying(starQuery.getSignature());
		}
		
		for (LatticeNode x : oResult)
			iResult.addAll(x.segments);
		
		return iResult.toArray(new Integer[iResult.size()]);
	}
}

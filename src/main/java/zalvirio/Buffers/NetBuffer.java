/*
 * Holds hyperedges waiting for the next join level, grouped by segment id and then by the head
 * node they should be matched from, with one head's edges kept in arrival order. addAll(hEdge,
 * hEdges) links each new edge to its predecessor and resolves the next level's head, either from
 * the query constants or from an ancestor edge through get_node_mapping. It then files the edge
 * under that node's in or out segment through add. poll drains edges from the lowest segment and
 * lowest head first, and store_Into_File serializes the whole map and then empties it. The size
 * field, not TreeMap.size(), counts edges and drives can_Add, is_Full and is_Processable.
 */
package zalvirio.Buffers;

import zalvirio.processors.TripleStore;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.compositKey;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * NetBuffer stores the temporal streams in the format of
 * < ZalvirioID, HeadHyperEdge>
 */

public class NetBuffer extends TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>>implements ProcessingBuffer {

	/**
	 * Capacity measured in edges and compared against the size field.
	 */
	Integer limit = 0;

	/**
	 * Fraction of limit at which is_Processable starts reporting true.
	 */
	float partProcess = 0.7f;

	/**
	 * Scales limit in can_Add; at 1 the allocation bound equals limit.
	 */
	float MaxAllocation = 1f;

	/**
	 * Number of edges held across all segments and heads, duplicates included. TreeMap.size()
	 * counts only segment keys.
	 */
	int size = 0;

	/**
	 * Advanced by one after each store_Into_File.
	 */
	int current_tmpFile_Id = 1;

	private Query query;

	private PhysicalPlan plan;

	private int level;

	private TreeMap<Integer, TreeSet<Pair<Integer, Integer>>> map_seg_files;

	private TreeMap<Integer, Integer> map_sg_nbResults;

	private TreeMap<Integer, TreeSet<Integer>> map_size_sgs;

	/**
	 * level is the plan level this buffer serves; gen_candidates_for_nextHead reads the star query
	 * at level + 1.
	 */
	public NetBuffer(int limit, int level, Query query, PhysicalPlan plan) {
		this.limit = limit;
		this.level = level;
		this.query = query;
		this.plan = plan;
	}

	/**
	 * True once size reaches limit, e.g. limit 50 and size 50. With MaxAllocation at 1 this is the
	 * opposite of can_Add.
	 */
	Boolean is_Full() {
		if (size >= this.limit)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public void load_From_File(String fileName) throws IOException, ClassNotFoundException {
		FileInputStream f_in = new FileInputStream(fileName);
		ObjectInputStream obj_in = new ObjectInputStream(f_in);
		// putAll merges the loaded map into this one; a segment key already present has its whole
		// inner map replaced by the loaded one.
		this.putAll((TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>>) obj_in.readObject());
		f_in.close();
	}

	public void store_Into_File(String fileName) throws IOException {
		{
			FileOutputStream f_out = new FileOutputStream(fileName);
			ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
			// The map is written before it is cleared, so the file holds the current content;
			// afterwards the buffer and its edge count start from empty.
			obj_out.writeObject(this);
			this.clear();
			size = 0;
			// obj_out is never closed, so its buffered bytes are flushed into f_out before f_out
			// is closed.
			obj_out.flush();
			f_out.close();
			current_tmpFile_Id++;
		}
	}

	// add neighbor to buffer

	public void add(Integer sg, ZalvirioID nextDS, HyperEdge he) {
		if (!can_Add()) {
			this.store_bigest_Segment();
		}

		// There are three cases: a known segment and head append to the existing list, a known
		// segment with a new head gets a fresh list, and a new segment gets a fresh inner map.
		// Lists accept the same edge twice.
		if (this.containsKey(sg)) {
			if (this.get(sg).containsKey(nextDS)) {
				this.get(sg).get(nextDS).add(he);
			} else {
				ArrayList<HyperEdge> edges = new ArrayList<HyperEdge>();
				edges.add(he);
				this.get(sg).put(nextDS, edges);
			}
		} else {
			ArrayList<HyperEdge> edges = new ArrayList<HyperEdge>();
			edges.add(he);
			TreeMap<ZalvirioID, ArrayList<HyperEdge>> idEdges = new TreeMap<ZalvirioID, ArrayList<HyperEdge>>();
			idEdges.put(nextDS, edges);
			this.put(sg, idEdges);
		}
		// Each call adds one edge to the count, repeats included.
		size = size + 1;

	}

	private void store_bigest_Segment() {
	}

	public Boolean can_Add() {
		// With limit 100 and MaxAllocation 1, this is true for sizes 0 to 99.
		if (size < this.limit * MaxAllocation)
			return true;
		return false;
	}

	public boolean is_Processable() {
		// Float division: with limit 100, size 70 gives 0.7 and returns true, while size 69 gives
		// 0.69 and returns false.
		float part = ((float) size) / limit;
		if (part >= this.partProcess)
			return true;
		else
			return false;
	}

	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> poll() {

		// size() is TreeMap's segment count here, which is non-zero while any edge is held because
		// emptied entries are removed below.
		if (size() > 0) {
			// Takes the lowest segment, the lowest head inside it, and the oldest edge in that
			// head's list.
			Integer sg = this.firstEntry().getKey();
			ZalvirioID nextHead = this.firstEntry().getValue().firstEntry().getKey();
			HyperEdge he = this.firstEntry().getValue().firstEntry().getValue().get(0);
			this.firstEntry().getValue().firstEntry().getValue().remove(0);
			// Dropping the emptied list and then the emptied segment keeps every remaining segment
			// with a non-empty head list, which the firstEntry chain above depends on.
			if (this.get(sg).get(nextHead).size() == 0)
				this.get(sg).remove(nextHead);
			if (this.get(sg).size() == 0)
				this.remove(sg);

				Pair<Integer, Pair<ZalvirioID, HyperEdge>> p = new Pair<Integer, Pair<ZalvirioID, HyperEdge>>();
				Pair<ZalvirioID, HyperEdge> pp = new Pair<ZalvirioID, HyperEdge>();
				pp.setT(nextHead);
				pp.setU(he);
				p.setT(sg);
				p.setU(pp);
				size--;
				return p;
			
		} else {
			return null;
		}

	}

	public void addAll(ArrayList<HyperEdge> objctList) {

	}

	/**
	 * findLevelHyperEdge gives (level, position) for the variable. The loop steps back through
	 * predecessors from level down to that level, then reads the node at that position. For
	 * example, level 3 with a variable at (1, 2) takes two steps back and returns nodeList.get(2).
	 * The result is null if the chain ends early.
	 */
	public ZalvirioID get_node_mapping(String var, HyperEdge he, int level) {
		HyperEdge tmpEdge = he;
		Pair<Integer, Integer> neededlevel = plan.findLevelHyperEdge(var);
		for (int i = level; i > neededlevel.getT(); i--)
			if (tmpEdge != null)
				tmpEdge = tmpEdge.getPredecessor();

		if (tmpEdge != null)
			return tmpEdge.getNodeList().get(neededlevel.getU());
		return null;
	}

	private void gen_candidates_for_nextHead(HyperEdge he, ArrayList<HyperEdge> res) {
		int instanciateLevel = -1;
		String NextHead = null;

		boolean Isout = false;
		// The next level's star query supplies the head variable to match and whether the out or
		// in segment of its node is used.
		NextHead = plan.getStarQueriesLevels().get(level + 1).getHead();
		Isout = plan.getStarQueriesLevels().get(level + 1).isOut();

		// Check if Next Head is instanciated from the previous levels or not.
		if (plan.getVariables().containsKey(NextHead))
			instanciateLevel = plan.findLevelHyperEdge(NextHead).getT();

		for (HyperEdge h : res) {

			// Linking the hyperEdge to its predecessor if predecessor is not
			// equal to null
			if (he != null) {
				// Each new edge is linked to the edge it extends, so get_node_mapping can later
				// walk back through predecessors.
				he.addSuccessor(h);
				h.setPredecessor(he);
			}

			// The variable is not yet instanciate (NextHead in Consts)
			if (instanciateLevel == -1) {
				// The head is a constant: its id comes from the query constants, and its out or in
				// segment is chosen by the direction.
				ZalvirioID TmpID = query.getConsts().get(NextHead);

				Integer sg = 0;
				if (Isout)
					sg = TmpID.get_out_sg();
				else
					sg = TmpID.get_in_sg();

				this.add(sg, TmpID, h);

			}
			// The variable is instanciate from a previous level, it is hence
			// stored as a mapping
			else {
				// The head was bound at an earlier level, so its node is read from this edge's
				// ancestor chain.
				ZalvirioID node = get_node_mapping(NextHead, h, level);
				Integer sg;
				if (Isout)
					sg = node.get_out_sg();
				else
					sg = node.get_in_sg();
				this.add(sg, node, h);

			}
		}
	}

	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
		this.gen_candidates_for_nextHead(hEdge, hEdges);
	}

	@Override
	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> getNextElement(Integer sg, ZalvirioID head) {
		return null;
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public boolean contains(Integer sg, ZalvirioID head) {

		return false;
	}

	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>> bfrToSave) {

	}

	@Override
	public void addKey(Pair<compositKey, ArrayList> apply_agg) {

	}

	@Override
	public void addSortKey(Pair<compositKey, compositKey> p) {

	}

	@Override
	public void deleteHyperEdge(Integer id) {

	}

	@Override
	public TreeMap<Integer, Pair<Integer, ZalvirioID>> getHyperEdges() {
		return null;
	}

	@Override
	public TripleStore getStore() {
		return null;
	}

	
}

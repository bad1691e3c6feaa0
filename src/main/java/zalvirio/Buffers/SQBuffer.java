/*
 * Buffers candidate hyperedges for one plan level, keyed by segment and then head node, with each
 * head's edges held in a TreeSet so repeats collapse. add keeps an edge here only when the
 * TripleStore hosts its segment, records it in the hyperEdges id index and reports the segment and
 * head to the store. Edges of other segments go to the shared NetBuffer. poll, getNextElement,
 * deleteHyperEdge and store_Into_File each also update the size count and the id index, and drop
 * emptied head and segment entries, so these structures stay in step. addAll(hEdge, hEdges)
 * resolves each edge's head and segment before calling add.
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
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SQBuffer extends TreeMap<Integer, TreeMap<ZalvirioID, TreeSet<HyperEdge>>>implements ProcessingBuffer {

	/**
	 * Capacity in edges, compared with the size field.
	 */
	Integer limit = 0;

	float partProcess = 0.7f;

	float MaxAllocation = 1f;

	/**
	 * Counts edges held here; edges forwarded to netBuffer are not counted.
	 */
	int size = 0;

	int current_tmpFile_Id = 1;

	private Query query;

	private PhysicalPlan plan;

	private int level;

	private NetBuffer netBuffer;

	/**
	 * Transient, so store_Into_File does not write it out with the buffer.
	 */
	private transient TripleStore store;

	/**
	 * Edge id to (segment, head), so deleteHyperEdge can reach an edge without scanning. It holds
	 * the edges still buffered.
	 */
	private TreeMap<Integer,Pair<Integer,ZalvirioID>> hyperEdges;

	public TripleStore getStore() {
		return store;
	}

	public void setStore(TripleStore store) {
		this.store = store;
	}
	

	public TreeMap<Integer, Pair<Integer, ZalvirioID>> getHyperEdges() {
		return hyperEdges;
	}



	public void setHyperEdges(TreeMap<Integer, Pair<Integer, ZalvirioID>> hyperEdges) {
		this.hyperEdges = hyperEdges;
	}

	/**
	 * The id index starts empty and fills as add and addFromAnotherBfr accept edges.
	 */
	public SQBuffer(int limit, int level, Query query, PhysicalPlan plan, NetBuffer netBuffer, TripleStore store) {
		this.limit = limit;
		this.level = level;
		this.query = query;
		this.plan = plan;
		this.netBuffer = netBuffer;
		this.store = store;
		this.hyperEdges = new TreeMap<Integer, Pair<Integer,ZalvirioID>>();
	}

	public void deleteHyperEdge(Integer id){
		
		// An id that was never added, or whose edge was already taken, has nothing to delete.
		Pair<Integer,ZalvirioID> p= hyperEdges.get(id);
		if (p == null)
			return;
		
		// The probe carries only the id. Removal finds the stored edge only when HyperEdge's
		// ordering tells edges apart by id.
		HyperEdge HE= new HyperEdge();
		HE.setId(id);
		get(p.getT()).get(p.getU()).remove(HE);
		
		// The emptied head is dropped and then the emptied segment, so no entry without edges is
		// kept.
		if (get(p.getT()).get(p.getU()).size() == 0)
			get(p.getT()).remove(p.getU());
		if (get(p.getT()).size() == 0)
			this.remove(p.getT());
		// The count and the index entry go only after the edge has been removed from its set.
		size--;
		
		hyperEdges.remove(id);
	}
	
	
	Boolean is_Full() {
		if (size >= this.limit)
			return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public void load_From_File(String fileName) throws IOException, ClassNotFoundException {
		FileInputStream f_in = new FileInputStream(fileName);
		ObjectInputStream obj_in = new ObjectInputStream(f_in);
		// putAll merges the loaded map; a segment key already present has its whole inner map
		// replaced.
		this.putAll((TreeMap<Integer, TreeMap<ZalvirioID, TreeSet<HyperEdge>>>) obj_in.readObject());
		f_in.close();
	}

	public void store_Into_File(String fileName) throws IOException {
		
			FileOutputStream f_out = new FileOutputStream(fileName);
			ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
			// The map is written before clear, so the file holds the current content; afterwards
			// the map, the count and the id index all restart empty.
			obj_out.writeObject(this);
			this.clear();
			size = 0;
			hyperEdges.clear();
			// obj_out is never closed, so its buffered bytes are flushed into f_out before f_out
			// is closed.
			obj_out.flush();
			f_out.close();
			current_tmpFile_Id++;
		
	}

	// add neighbor to buffer

	public void add(Integer sg, ZalvirioID nextDS, HyperEdge he) {

		// Only segments the store hosts are kept here. Any other segment is handed to
		// netBuffer.add and is neither counted nor indexed in this buffer.
		if (store.hosts(sg)) {
			// A known segment and head add to the existing set, a new head gets a fresh set, and a
			// new segment gets a fresh inner map.
			if (this.containsKey(sg)) {
				if (this.get(sg).containsKey(nextDS)) {
					// An edge already held is neither indexed nor counted again.
					if (!this.get(sg).get(nextDS).add(he))
						return;
				} else {
					TreeSet<HyperEdge> edges = new TreeSet<HyperEdge>();
					edges.add(he);
					this.get(sg).put(nextDS, edges);
				}
			} else {
				TreeSet<HyperEdge> edges = new TreeSet<HyperEdge>();
				edges.add(he);
				TreeMap<ZalvirioID, TreeSet<HyperEdge>> idEdges = new TreeMap<ZalvirioID, TreeSet<HyperEdge>>();
				idEdges.put(nextDS, edges);
				this.put(sg, idEdges);
			}
			// Reached only for a newly held edge: it is indexed by id, its segment and head are
			// reported to the store, and it is counted.
			this.addhyperEdgeIDs(he.getId(),sg,nextDS);
			store.addSegmentcnst(sg, nextDS);
			size++;
		} else {
			netBuffer.add(sg, nextDS, he);
		}

	}

	/**
	 * put overwrites any earlier entry, so an id maps to the last segment and head it was added
	 * under.
	 */
	private void addhyperEdgeIDs(Integer hyperEdgeId, Integer sg, ZalvirioID nextDS) {

		hyperEdges.put(hyperEdgeId,new Pair<Integer,ZalvirioID>(sg,nextDS));
	}

	
	public Boolean can_Add() {
		// With limit 100 and MaxAllocation 1, this is true for sizes 0 to 99.
		if (size < this.limit * MaxAllocation)
			return true;
		return false;
	}

	public boolean is_Processable() {
		// Float division: limit 100 with size 70 gives 0.7, which is processable.
		float part = ((float) size) / limit;
		if (part >= this.partProcess)
			return true;
		else
			return false;
	}

	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> poll() {

		// size() counts segment keys, not edges.
		if (size() > 0) {
			Integer sg = this.firstEntry().getKey();
			ZalvirioID nextHead = this.firstEntry().getValue().firstEntry().getKey();
			// first() is the least edge by the set's ordering, not necessarily the earliest added.
			HyperEdge he = this.firstEntry().getValue().firstEntry().getValue().first();
			this.firstEntry().getValue().firstEntry().getValue().remove(he);
			// The index entry leaves with the edge, so a later deleteHyperEdge for this id returns
			// early.
			hyperEdges.remove(he.getId());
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
	 * Walks back from level to the variable's recorded level through predecessors, then reads the
	 * node at the recorded position. For example, level 2 with a variable at (0, 1) takes two
	 * steps and returns nodeList.get(1); the result is null if the chain breaks.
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
		// The next level's star query gives the head variable and whether its out or in segment
		// applies.
		NextHead = plan.getStarQueriesLevels().get(level + 1).getHead();
		Isout = plan.getStarQueriesLevels().get(level + 1).isOut();

		// Check if Next Head is instanciated from the previous levels or not.
		if (plan.getVariables().containsKey(NextHead))
			instanciateLevel = plan.findLevelHyperEdge(NextHead).getT();

		for (HyperEdge h : res) {

			// Linking the hyperEdge to its predecessor if predecessor is not
			// equal to null
			if (he != null) {
				// Linking lets get_node_mapping walk back from the new edge later.
				he.addSuccessor(h);
				h.setPredecessor(he);
			}

			// The variable is not yet instanciate (NextHead in Consts)
			if (instanciateLevel == -1) {
				// A constant head takes its id from the query constants.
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
				// A head bound earlier is read from the edge's ancestor chain.
				ZalvirioID node = get_node_mapping(NextHead, h, level);
				Integer sg;
				if (Isout)
					sg = node.get_out_sg();
				else
					sg = node.get_in_sg();
				// In this branch an edge whose segment is 0 is dropped: it is neither kept nor
				// forwarded to netBuffer.
				if (sg != 0) // check the right segment
					this.add(sg, node, h);

			}
		}
	}

	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
		this.gen_candidates_for_nextHead(hEdge, hEdges);
	}

	/*
	 * Removes and returns the first hyperedge buffered for the given segment
	 * and head, or null if there is none
	 */
	@Override
	public Pair<Integer, Pair<ZalvirioID, HyperEdge>> getNextElement(Integer sg, ZalvirioID head) {
		Pair<Integer, Pair<ZalvirioID, HyperEdge>> output = null;
		// Requires the segment, the head and at least one edge to be present; otherwise nothing
		// changes and null is returned.
		if (this.containsKey(sg) && this.get(sg).containsKey(head) && this.get(sg).get(head).size() > 0) {
			HyperEdge  hyperEdge= this.get(sg).get(head).first();
			size--;
			hyperEdges.remove(hyperEdge.getId());
			Pair<ZalvirioID, HyperEdge> gidHyperEdge = new Pair<ZalvirioID, HyperEdge>(head,hyperEdge);
            output =new Pair<Integer, Pair<ZalvirioID, HyperEdge>>(sg,gidHyperEdge );
            // Removes the same least element that first() returned above, then prunes emptied
            // entries as poll does.
            this.get(sg).get(head).remove(this.get(sg).get(head).first());
            if (this.get(sg).get(head).size() == 0)
    			this.get(sg).remove(head);
    		if (this.get(sg).size() == 0)
    			this.remove(sg);
            return output;
		}
		return null;
	}

	@Override
	public int getSize() {
		// Returns the edge count, not TreeMap's segment count.
		return this.size;
	}

	@Override
	public boolean contains(Integer sg, ZalvirioID head) {
		// Checks only that the segment and head keys are present.
		if (!this.containsKey(sg))
			return false;

		if (!this.get(sg).containsKey(head))
			return false;

		return true;

	}

	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>> bfrToSave) {
		// Merges another buffer's lists straight into this one, creating missing segment and head
		// entries first. store.hosts is not consulted here, so every edge lands in this buffer.
		for (Map.Entry<Integer, TreeMap<ZalvirioID, ArrayList<HyperEdge>>> x : bfrToSave.entrySet()) {
			if (!this.containsKey(x.getKey()))
				this.put(x.getKey(), new TreeMap<ZalvirioID, TreeSet<HyperEdge>>());
			for (Map.Entry<ZalvirioID, ArrayList<HyperEdge>> y : x.getValue().entrySet()) {
				if (!this.get(x.getKey()).containsKey(y.getKey()))
					this.get(x.getKey()).put(y.getKey(), new TreeSet<HyperEdge>());

				// Duplicate edges from the source lists collapse in the TreeSet. Each edge added
				// is counted and indexed.
				for (HyperEdge he : y.getValue())
					if (this.get(x.getKey()).get(y.getKey()).add(he)) {
						size++;
						this.addhyperEdgeIDs(he.getId(), x.getKey(), y.getKey());
					}

			}
		}

	}

	@Override
	public void addKey(Pair<compositKey, ArrayList> apply_agg) {

	}

	@Override
	public void addSortKey(Pair<compositKey, compositKey> p) {

	}


}

/*
 * Pulls star data for one star query out of storage segments, through native calls in the loader
 * library, into a TSBuffer that it shares with an SQProcessor. In variable mode it works through a
 * queue of (segment, lower/upper bound) pairs and maps each pair to one native range read. When a
 * read returns -1, the segment stays queued and its lower bound moves past the last head already
 * buffered. In constant mode it works through a queue of (segment, set of ids) and reads those ids
 * as a table. SegmentsIndex maps each queued segment to its position in the active queue, and
 * every add or remove keeps those positions in step. A separate path groups ids per segment,
 * resolves them through dicEncoder and asks the SQProcessor to delete hyperedges whose ids fail a
 * regex bound.
 */
package zalvirio.processors;

import zalvirio.Buffers.TSBuffer;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.Bound;
import zalvirio.structs.DataStar;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;
import zalvirio.structs.PredicatesSet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Class that runs over segments and get data from segments. It uses
 * buffers for communication with {@link SQProcessor}.
 *         
 */

public class TripleStore {



	/**
	 * object containing data about source SQProcessor used to know if
	 * a selection or a variable should be binded.
	 */
	StarQuery starQuery ; 
	
	/**
	 * default bounds used for VarMode.
	 */
	Pair<Bound,Bound> defaultBnds;
	
	/**
	 * segments_bounds list of pairof <segmentID, pair of <bound,bound>>
	 * used for VarMode
	 */
	LinkedList<Pair<Integer,Pair<Bound,Bound>>> segments_bounds;
	
	/**
	 * needed_Stars: list of <segment,set<id's>> which are used for
	 * constant mode. 
	 */
	LinkedList<Pair<Integer,TreeSet<ZalvirioID>>> needed_Stars;
	
	/**
	 * needed_ids: contains triples <Segment?Dico> <Id<position,Hedge>>
	 * 
	 */
	TreeMap<Integer,TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>>> needed_Ids;
	
	

	
	/**
	 * Static set of segment ids: loadDataBase fills it, and each TripleStore constructor replaces
	 * it with an empty set, which clears it for every instance.
	 */
	static TreeSet<Integer> segmentList = new TreeSet<Integer>();
	
	/**
	 * Index used for managing segments of varmode
	 */
	
	TreeMap<Integer,Integer> SegmentsIndex;
	
	/**
	 * triple store buffer containing results
	 */
	
	TSBuffer TSbfr;
	
	/**
	 * reading mode available at C++ layer.
	 */
	boolean bulkmode = true;
	
	/**
	 * TSprocessor indentifier
	 */
	Integer id;
	
	/**
	 * number of predicates for each subject
	 */
	Integer nbPredicates = 86;
	
	/**
	 * object used for encoding bounds of strings
	 * even for numbers
	 */
	dicEncoder dicEn = new dicEncoder();
	
	/**
	 * Predicate set containing predicates with vars
	 * it is filled from StarQuery.
	 */
	static PredicatesSet preds;
	
	
	/**
	 * Segments this store serves; hosts() checks membership here, and setHostedSegments replaces
	 * the whole set.
	 */
	TreeSet<Integer> hostedSegments;
	
	/**
	 * variable to indicate the end of segments needing
	 * to be processed.
	 */
	Boolean isfinished = false;
	
	/**
	 * variable for current segment being processed
	 */

	Integer currentSegment = 0;
	
	
	/**
	 * variable for Versatility
	 */
	
	Boolean IsVarMode = true;
	
	/**
	 * Buffer data to pass for comparison. Same like SQProcessor
	 */
	private TreeMap<Integer,TreeMap<ZalvirioID,DataStar>> data;
	
	/**
	 * Query to process. evaluated for selections.
	 */
	private Query query;
	
	/**
	 * SQProcessor handling this TS for communication
	 * via buffer for deleting false intermediary results.
	 */
	private SQProcessor sQ;

	static {
		// The native library must be loaded before any native method below is called; the static
		// block does this once, when the class is first initialised.
		System.loadLibrary("loader");
		preds = new PredicatesSet();
	}
	 
	
	 /**
	  * The native methods take the segment id as a decimal string. This class passes a lower bound
	  * to the Sup variants and an upper bound to the Inf variants. In the two-bound variants the
	  * lower value comes before the upper one.
	  */
	 static native void loadSegment(String dataDir,
			 String segment,
			 String indexFile);
	 
	  /**
	   * Reads the star of a single id; only the non-bulk constant-mode path uses it, calling it
	   * once per id.
	   */
	  static native int  getDataStar( String segmentID,
			                   TSBuffer buffer,
			                   ZalvirioID id,
			                   PredicatesSet ps ) ;  
	  
	  static native int  get_Inf_Long( String segmentID,
			  						  TSBuffer buffer,
			  						  long value,
			  						  PredicatesSet ps );
	  static native int  get_Inf_Int( String segmentID,
			  						  int value,
			                          TSBuffer buffer,
			                          PredicatesSet ps );	
	  static native int  get_Inf_Float( String segmentID,
			  							float value,
			  							TSBuffer buffer,
			  							PredicatesSet ps );
	  
	  static native int  get_Inf_Double( String segmentID,
			  							double value,
			  							TSBuffer buffer,
			  							PredicatesSet ps );
	  
	  static native int  get_Inf_Short( String segmentID,
			  						  short value,
			  						  TSBuffer buffer,
			  						  PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Long( String segmentID,
												long value,
												TSBuffer buffer,
												PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Int( String segmentID,
											  int value,
											  TSBuffer buffer,
											  PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Float( String segmentID,
				float value,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Double( String segmentID,
				double value,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Short( String segmentID,
				short value,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Sup_Long( String segmentID,
											long value,
											TSBuffer buffer,
											PredicatesSet ps );
	  
	  static native int  get_Sup_Int( String segmentID,
												 int value,
												 TSBuffer buffer,
												 PredicatesSet ps );
	  
	  static native int  get_Sup_Short( String segmentID,
				 short value,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  static native int  get_Sup_Double( String segmentID,
				 double value,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  static native int  get_Sup_Float( String segmentID,
				 float value,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  
	  static native int  get_Sup_Equal_Long( String segmentID,
				   				long value,
				   				TSBuffer buffer,
				   				PredicatesSet ps );
	  
	  static native int  get_Sup_Equal_Int( String segmentID,
			   							int value,
			   							TSBuffer buffer,
			   							PredicatesSet ps );
	  
	  static native int  get_Sup_Equal_Short( String segmentID,
				 short value,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  static native int  get_Sup_Equal_Double( String segmentID,
				 double value,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  static native int  get_Sup_Equal_Float( String segmentID,
				 float value,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Long( String segmentID,
			  					long lower,
			  					long upper,
			  					TSBuffer buffer,
			  					PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Int( String segmentID,
			  					int lower,
			  					int upper,
			  					TSBuffer buffer,
			  					PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Short( String segmentID,
			  			short lower,
			  			short upper,
			  			TSBuffer buffer,
			  			PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Float( String segmentID,
				float lower,
				float upper,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Double( String segmentID,
				double lower,
				double upper,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Long( String segmentID,
					long lower,
					long upper,
					TSBuffer buffer,
					PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Int( String segmentID,
					int lower,
					int upper,
					TSBuffer buffer,
					PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Short( String segmentID,
					short lower,
					short upper,
					TSBuffer buffer,
					PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Float( String segmentID,
					float lower,
					float upper,
					TSBuffer buffer,
					PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Double( String segmentID,
					double lower,
					double upper,
					TSBuffer buffer,
					PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Equal_Long( String segmentID,
			  							long lower,
			  							long upper,
			  							TSBuffer buffer,
			  							PredicatesSet ps );
	  static native int  get_Inf_Sup_Equal_Int( String segmentID,
			  							int lower,
			  							int upper,
			  							TSBuffer buffer,
			  							PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Equal_Short( String segmentID,
		  		short lower,
		  		short upper,
		  		TSBuffer buffer,
		  		PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Equal_Float( String segmentID,
				float lower,
				float upper,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Sup_Equal_Double( String segmentID,
				double lower,
				double upper,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Equal_Long( String segmentID,
		  					long lower,
		  					long upper,
		  					TSBuffer buffer,
		  					PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Equal_Int( String segmentID,
			  					int lower,
			  					int upper,
			  					TSBuffer buffer,
			  					PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Equal_Short( String segmentID,
				 short lower,
				 short upper,
				 TSBuffer buffer,
				 PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Equal_Float( String segmentID,
				float lower,
				float upper,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  static native int  get_Inf_Equal_Sup_Equal_Double( String segmentID,
				double lower,
				double upper,
				TSBuffer buffer,
				PredicatesSet ps );
	  
	  
	  
	  
	 /**
	  * Table reads take every pending id of one segment in a single call; only the Int variant is
	  * used, in bulk constant mode.
	  */
	 static native int get_table_Long( String segmentID,
			   				 ZalvirioID[] ids,
			   				 TSBuffer buffer,
			   				 PredicatesSet ps);
	  
	  static native int get_table_Int( String segmentID,
			   				ZalvirioID[] ids,
			   				TSBuffer buffer,
			   				PredicatesSet ps);
	  
	  static native int get_table_Short( String segmentID,
			   				ZalvirioID[] ids,
			   				TSBuffer buffer,
			   				PredicatesSet ps);

	  static native int get_table_Float( String segmentID,
			   				ZalvirioID[] ids,
			   				TSBuffer buffer,
			   				PredicatesSet ps);

	  static native int get_table_Double( String segmentID,
				   				ZalvirioID[] ids,
				   				TSBuffer buffer,
				   				PredicatesSet ps);
  
	  /**
	   * Reads a whole segment with no bound; used when a segment's bound pair is null (filtering
	   * code 9).
	   */
	  static native int getAllDataStar( String segmentID,
				    			TSBuffer buffer,
				    			PredicatesSet ps);
	  
	  /**
	   * Builds a store for one mode: only the queue of that mode is created, and the other stays
	   * null, so the add and remove methods of the other mode must not be called on this instance.
	   */
	  public TripleStore (int id,
			  		TSBuffer TSbfr,
			  		TreeMap<Integer,TreeMap<ZalvirioID,DataStar>>data,
			  		Query query,
			  		StarQuery starQuery,
			  		boolean IsVarMode){
		  
			this.id = id;
			this.TSbfr = TSbfr;
			this.hostedSegments = new TreeSet<Integer>();
			this.data = data;
			// The segment layer reads the store's data through its buffer.
			TSbfr.setData(data);
			this.starQuery = starQuery;
			this.IsVarMode = IsVarMode;
			this.query = query;
			// This call goes through getQuery(), so it must come after this.query is assigned on
			// the line above, or it would see null.
			defaultBnds = starQuery.getbounds(getQuery());
			// Variable mode queues bound pairs per segment, and constant mode queues id sets per
			// segment.
			if(IsVarMode) {
				this.segments_bounds = new LinkedList<Pair<Integer,Pair<Bound, Bound>>>();
			}else {
				this.needed_Stars = new LinkedList<Pair<Integer,TreeSet<ZalvirioID>>>();
			}
			this.needed_Ids = new TreeMap<Integer,TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>>>();
			this.SegmentsIndex = new TreeMap<Integer,Integer>();
			// This resets the static segment list shared by all instances.
			segmentList = new TreeSet<Integer>();
			
			
	  }
	  
	  private Query getQuery() {
		  return this.query;
	}

	public void setDefaultBounds(Pair<Bound, Bound> defaultBnds) {
		this.defaultBnds = defaultBnds;
	}

	/**
	 * Groups references as segment, then id, then a list of (variable position, hyperedge id)
	 * pairs. Adding the same pair twice keeps both, for example (3, 12) added twice for id A in
	 * segment 5 gives a list of two entries.
	 */
	public void add_to_dico_encoder(Integer sg, ZalvirioID id,Integer varPos,Integer HEdgeId) {
	  
		if(needed_Ids.containsKey(sg)) {
			if(needed_Ids.get(sg).containsKey(id)) {
				needed_Ids.get(sg).get(id).add(new Pair<Integer,Integer>(varPos,HEdgeId));
			}else {
				ArrayList<Pair<Integer,Integer>> idParams= new ArrayList<Pair<Integer,Integer>>();
				idParams.add(new Pair<Integer,Integer>(varPos,HEdgeId));
				needed_Ids.get(sg).put(id,idParams);
			}
		}else {
			ArrayList<Pair<Integer,Integer>> idParams= new ArrayList<Pair<Integer,Integer>>();
			idParams.add(new Pair<Integer,Integer>(varPos,HEdgeId));
			TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>> sgIds = new TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>>();
			sgIds.put(id, idParams);
			needed_Ids.put(sg,sgIds);
		}
			
	  }
	  
	  /**
	   * Runs in two passes: first every segment's id set is handed to dicEncoder.getValues, then
	   * every stored reference is checked. All lookups happen before the first regex check. It
	   * needs setSQProcessor to have been called first, because the second pass uses sQ, and it
	   * always returns 0.
	   */
	  public int runDicoExtractor(){
		  for(Map.Entry<Integer,TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>>> entry : needed_Ids.entrySet()){
			  Set<ZalvirioID> ids = entry.getValue().keySet();
			  Integer sg = entry.getKey();
			  dicEncoder.getValues(sg,ids);
		  }
		  for(Map.Entry<Integer,TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>>> entry : needed_Ids.entrySet()){
			  TreeMap<ZalvirioID,ArrayList<Pair<Integer,Integer>>> ids = entry.getValue();
			  
			  for(Map.Entry<ZalvirioID, ArrayList<Pair<Integer,Integer>>> idRefs : ids.entrySet()){
				  for(Pair<Integer,Integer> ref : idRefs.getValue()){
					  // A reference is dropped only when its variable has a regex bound for this
					  // store and the id fails that bound; the hyperedge id in the pair's second
					  // slot goes to the SQProcessor.
					  if(query.varRegexBounded(this.id, ref.getT()) && !query.satisfyRegexBound(this.id, ref.getT(), idRefs.getKey()))
						  sQ.addHyperEdgeToDelete(ref.getU());
				  }
			  }
		  }
		  // Clearing means each collected batch is checked once; a later call sees only ids added
		  // after this one.
		  needed_Ids.clear();
		return 0;
	  }
	 
	  /**
	   * Keeps extracting while the buffer accepts more data and work is left in the active queue.
	   */
	  public int run() {
		  while(TSbfr.can_Add() && hasMore()) {
			  extract_next();
		  }
		  // Returns 1 once the queue is drained and 0 when it stopped because the buffer was full;
		  // calling run again resumes from the head of the queue.
		  if(!hasMore())
			  return 1;
		  return 0;
	  }
	  
	  /**
	   * Handles one step for the entry at the head of the active queue; it relies on run having
	   * checked hasMore, since getFirst fails on an empty list.
	   */
	  private void extract_next(){
		  int processingStat = 1;
		  if(IsVarMode) {
			  //varMode
			  Pair<Integer, Pair<Bound, Bound>> nextElement = segments_bounds.getFirst();
			  // currentSegment is stored because updateBounds later uses it to find this segment's
			  // buffered entries and its queue position.
			  this.currentSegment = nextElement.getT();
			  TSbfr.setCurrentSegment(this.currentSegment);
			  // The code picks one of nine native reads from the bound pair; see
			  // get_filtering_code.
			  int fileringCode = get_filtering_code(nextElement.getU());
			  switch(fileringCode) {
			  case 1: processingStat = get_Sup_Int(nextElement.getT().toString(),
					  										  nextElement.getU().getT().getU().get_Int_Value(),
					  										  TSbfr,
					  										  starQuery.getpredicateSet()
					  										  );
			  		  // -1 keeps the segment queued and moves its lower bound past the last
			  		  // buffered head, so the next call resumes from there; any other return value
			  		  // removes the segment from the queue.
			  		  if(processingStat == -1)
			  			  updateBounds();
			  		  else
			  			RemoveFirstSegmentVar();
					  break;
			  case 2:processingStat =get_Sup_Equal_Int(nextElement.getT().toString(),
					  										  nextElement.getU().getT().getU().get_Int_Value(),
					  										  TSbfr,
					  										  starQuery.getpredicateSet()
					  										  );
			  		if(processingStat == -1)
			  			updateBounds();
			  		else
			  			RemoveFirstSegmentVar();
					  break;
			  // Cases 3 and 4 carry only an upper bound, so they read the value from the pair's
			  // second Bound rather than its first.
			  case 3: processingStat =get_Inf_Int(nextElement.getT().toString(),
					  										  nextElement.getU().getU().getU().get_Int_Value(),
					  										  TSbfr,
					  										  starQuery.getpredicateSet()
					  										  );
			  		if(processingStat == -1)
			  			updateBounds();
			  		else
		  			RemoveFirstSegmentVar();
					  break;
			  case 4:processingStat =get_Inf_Equal_Int(nextElement.getT().toString(),
					  										  nextElement.getU().getU().getU().get_Int_Value(),
					  										  TSbfr,
					  										  starQuery.getpredicateSet()
					  										  );
			  		if(processingStat == -1)
			  			updateBounds();
			  		else
		  			RemoveFirstSegmentVar();
					  break;
			  // Cases 5 to 8 pass both values, the lower bound first and the upper bound second.
			  case 5: processingStat = get_Inf_Sup_Int(nextElement.getT().toString(),
					  										nextElement.getU().getT().getU().get_Int_Value(),
					  										nextElement.getU().getU().getU().get_Int_Value(),
					  										TSbfr,
					  										starQuery.getpredicateSet()
					  										);
			  		if(processingStat == -1)
			  			updateBounds();
			  		else
		  			RemoveFirstSegmentVar();
					 break;
			  case 6:  processingStat = get_Inf_Equal_Sup_Int(nextElement.getT().toString(),
					  										nextElement.getU().getT().getU().get_Int_Value(),
					  										nextElement.getU().getU().getU().get_Int_Value(),
					  										TSbfr,
					  										starQuery.getpredicateSet()
					  										);
				  if(processingStat == -1)
			  			updateBounds();
				  else
			  			RemoveFirstSegmentVar();
					break;
			  case 7:  processingStat = get_Inf_Sup_Equal_Int(nextElement.getT().toString(),
					  										nextElement.getU().getT().getU().get_Int_Value(),
					  										nextElement.getU().getU().getU().get_Int_Value(),
					  										TSbfr,
					  										starQuery.getpredicateSet()
					  										);
				  if(processingStat == -1)
			  			updateBounds();
				  else
			  			RemoveFirstSegmentVar();
					break;
			  case 8: processingStat = get_Inf_Equal_Sup_Equal_Int(nextElement.getT().toString(),
					  										nextElement.getU().getT().getU().get_Int_Value(),
					  										nextElement.getU().getU().getU().get_Int_Value(),
					  										TSbfr,
					  										starQuery.getpredicateSet()
					  										);
			  	  if(processingStat == -1)
		  			updateBounds();
			  	  else
			  			RemoveFirstSegmentVar();
					break;
			  // With no bounds the segment is read whole, and it follows the same -1 rule; after a
			  // -1, updateBounds gives it a lower bound, so the next step uses code 1.
			  case 9: processingStat = getAllDataStar(nextElement.getT().toString(),
					  									TSbfr,
					  									starQuery.getpredicateSet()
					  			);
			  	  if(processingStat == -1) {
		  			updateBounds();
			  	  }else {
			  			RemoveFirstSegmentVar();
			  		}
				break;
			  // Code 0 calls nothing and removes nothing, so the segment stays at the head of the
			  // queue.
			  default:	  break;
			  
			  }
			  
		  }else {
			  //ContMode
			  Pair<Integer, TreeSet<ZalvirioID>> entry = needed_Stars.getFirst();
			  TSbfr.setCurrentSegment(entry.getT());
			  // Each pass reads the set's current first id again, so progress depends on ids
			  // leaving the set between native calls; an empty set ends the step, and a return
			  // other than 1 stops the loop.
			  if(!bulkmode) {
				  int x = 0;
				  do {
					  if(entry.getU().isEmpty()) return;
					  ZalvirioID id = entry.getU().first();
					  x = getDataStar(entry.getT().toString(),TSbfr,id,starQuery.getpredicateSet());
				  }while(x == 1);
			  }else {
				  // All ids go in one call in the set's ascending order; the entry stays queued
				  // here and leaves only through removeId.
				  ZalvirioID[] ids = entry.getU().toArray(new ZalvirioID[entry.getU().size()]);
				  processingStat = get_table_Int(entry.getT().toString(),ids,TSbfr,starQuery.getpredicateSet());
			  }
		  }

	  }
	  /**
	   * A Bound's first field is a kind code: 1 or 3 on the lower side, 0 or 2 on the upper side.
	   * Example: lower kind 3 with upper kind 0 gives 7, which is get_Inf_Sup_Equal_Int; lower
	   * kind 1 alone gives 1, which is get_Sup_Int. Kinds outside these give 0.
	   */
	  private int get_filtering_code(Pair<Bound, Bound> bnds) {
		// A null pair means the segment has no bounds, so the whole segment is read.
		if(bnds == null) return 9;
		if(bnds.getU() != null && bnds.getT() != null) {
			if(bnds.getT().getT() == 1 && bnds.getU().getT() == 0) return 5;
			if(bnds.getT().getT() == 1 && bnds.getU().getT() == 2) return 6;
			if(bnds.getT().getT() == 3 && bnds.getU().getT() == 0) return 7;
			if(bnds.getT().getT() == 3 && bnds.getU().getT() == 2) return 8;
		}else if(bnds.getT() != null){
				if(bnds.getT().getT() == 1 && bnds.getU() == null) return 1;
				if(bnds.getT().getT() == 3 && bnds.getU() == null) return 2;
		}else {
			// This branch is reached only when the lower side is null, so it expects an upper
			// Bound to be present.
			if(bnds.getT() == null && bnds.getU().getT() == 0) return 3;
			if(bnds.getT() == null && bnds.getU().getT() == 2) return 4;
		}
		return 0;
	}
	/**
	 * Checks only the queue of the active mode, so it is true while any segment entry remains
	 * there.
	 */
	public boolean hasMore() {
		if(IsVarMode) {
			if(this.segments_bounds.isEmpty())
				return false;
			else return true;
		}else {
			if(needed_Stars.isEmpty()) {
				return false;
			}else
				return true;
		}
	  }
	  
	  /**
	   * Each line of the file must hold one integer segment id; a non-numeric line throws
	   * NumberFormatException, and repeated ids collapse in the set.
	   */
	  static void loadDataBase(String affectationFile) throws FileNotFoundException, IOException{
			try(BufferedReader br = new BufferedReader(new FileReader(affectationFile)))
			{
			    String line;
			    
			    while ((line = br.readLine()) != null) {
			    	segmentList.add(Integer.parseInt(line));
			    }
			}

	  }

	public void setDefaultBnds(Pair<Bound,Bound> pair) {
		this.defaultBnds = pair;
		
	}
	
	/**
	 * Appends to the tail and records that position; adding the same segment twice leaves the
	 * index pointing at the later entry.
	 */
	public void addSegmentVar(Integer sg_id, Pair<Bound,Bound> bounds) {
		this.segments_bounds.add(new Pair<Integer,Pair<Bound,Bound>>(sg_id,bounds));
		this.SegmentsIndex.put(sg_id, segments_bounds.size()-1);
	}
	
	/**
	 * Each segment gets its own new Bound objects because updateBound edits a Bound in place;
	 * sharing one would move every segment's bound at once. A non-null pair whose two sides are
	 * both null adds nothing for any segment.
	 */
	public void addAllSegmentVar(Integer[] sg_id, Pair<Bound,Bound> bounds) {
		
		for(Integer x : sg_id) {
			if(bounds != null) {
				if(bounds.getT() != null && bounds.getU() != null) {
					addSegmentVar(x,new Pair<Bound,Bound>(new Bound(bounds.getT().getT(),bounds.getT().getU()), new Bound(bounds.getU().getT(),bounds.getU().getU())));
				}else if(bounds.getT() != null) {
					addSegmentVar(x, new Pair<Bound,Bound>(new Bound(bounds.getT().getT(),bounds.getT().getU()), null));
				}else if(bounds.getU() != null){
					addSegmentVar(x, new Pair<Bound,Bound>(null, new Bound(bounds.getU().getT(),bounds.getU().getU())));
				}
			} else
				addSegmentVar(x,null);
		}
			
		
	}
	/**
	 * Appends without checking SegmentsIndex, so an already queued segment gets a second entry,
	 * and the index points to the new one.
	 */
	public void addAllSegmentcnst(Integer sg_id, TreeSet<ZalvirioID> bounds) {
		this.needed_Stars.add(new Pair<Integer,TreeSet<ZalvirioID>>(sg_id,bounds));
		this.SegmentsIndex.put(sg_id, needed_Stars.size()-1);
	}
	
	/**
	 * Merges into the segment's existing id set when the segment is already queued; otherwise it
	 * starts a new entry at the tail.
	 */
	public void addSegmentcnst(Integer sg_id, ZalvirioID id) {
		if(!this.SegmentsIndex.containsKey(sg_id)) {
			TreeSet<ZalvirioID> bounds = new TreeSet<ZalvirioID>();
			bounds.add(id);
			this.needed_Stars.add(new Pair<Integer,TreeSet<ZalvirioID>>(sg_id,bounds));
			this.SegmentsIndex.put(sg_id, needed_Stars.size()-1);
		}else{
			this.needed_Stars.get(SegmentsIndex.get(sg_id)).getU().add(id);
		}
	}
	
	/**
	 * Inserts at a given queue position. Example: with index {4:0, 9:1}, inserting segment 5 at
	 * position 1 gives {4:0, 5:1, 9:2}.
	 */
	public void addSegmentcnst(Integer sg_id,TreeSet<ZalvirioID> bounds, Integer position ) {
		this.needed_Stars.add(position,new Pair<Integer,TreeSet<ZalvirioID>>(sg_id,bounds));
		// The shift must run before the new key is stored, or the new entry's own position would
		// be bumped as well.
		updateIndex(position);
		this.SegmentsIndex.put(sg_id,position);
	}
	/**
	 * Removing the head moves every other entry down one place, so each remaining index value
	 * drops by 1.
	 */
	public void RemoveFirstSegmentVar() {
		Pair<Integer, Pair<Bound, Bound>> seg = this.segments_bounds.removeFirst();
		this.SegmentsIndex.remove(seg.getT());
		for(Map.Entry<Integer,Integer> x : this.SegmentsIndex.entrySet()) {
			x.setValue(x.getValue()-1);
		}
	}
	private void updateIndex(Integer position) {
		for(Map.Entry<Integer,Integer> x : this.SegmentsIndex.entrySet()) {
			if(x.getValue() >= position)
					x.setValue(x.getValue() + 1);
		}
	} 
	
	/**
	 * Sets the current segment's lower bound to "greater than the last buffered head" and keeps
	 * any upper bound. Example: a segment with only an upper kind 2 (code 4) that returns -1 with
	 * last head X becomes lower (1, X) plus that upper bound, code 6, so the next call reads from
	 * above X.
	 */
	public void updateBounds() {
		ZalvirioID lastId = TSbfr.get(currentSegment).last().getHead();
		Integer position = this.SegmentsIndex.get(currentSegment);
		Pair<Integer, Pair<Bound, Bound>> sg_bounds = this.segments_bounds.get(position);
		// A null pair is replaced by one with only a lower bound, and a pair without a lower side
		// gets a new one; an existing lower Bound is changed in place.
		if(sg_bounds.getU() != null) {
			if(sg_bounds.getU().getT() != null) {
				updateBound(sg_bounds.getU().getT(),lastId);
			}else
				sg_bounds.getU().setT(new Bound(1, lastId));
		}
		else
			sg_bounds.setU(new Pair<Bound,Bound>(new Bound(1, lastId), null));
		
		
	}

	/**
	 * Forces kind 1 whatever the old kind was, so a resumed range never includes the head it
	 * resumes from again.
	 */
	private void updateBound(Bound bnd, ZalvirioID lastId) {
		bnd.setT(1);
		bnd.setU(lastId);
	}

	/**
	 * Tests membership in hostedSegments, which the constructor starts empty until
	 * setHostedSegments replaces it.
	 */
	public boolean hosts(Integer sg) {
		if(hostedSegments.contains(sg))
			return true;
		else
			return false;
	}

	/**
	 * Drops one pending star id. When a segment's set becomes empty, the segment leaves
	 * needed_Stars and the indexes after it shift down by one. This is the only
	 * way a constant-mode entry leaves the queue.
	 */
	public void removeId(Integer sg, ZalvirioID head) {
		int position = this.SegmentsIndex.get(sg);
		this.needed_Stars.get(position).getU().remove(head);
		if(this.needed_Stars.get(position).getU().isEmpty()) {
			this.needed_Stars.remove(position);
			this.SegmentsIndex.remove(sg);
			for(Map.Entry<Integer,Integer> x : this.SegmentsIndex.entrySet()) {
				// The removed segment's key is already gone, so only entries after the removed
				// position shift down; entries before it keep their index.
				if(x.getValue() > position)
						x.setValue(x.getValue() - 1);
			}
		}
	}
	public TSBuffer getTSBuffer() {
		return TSbfr;
	}

	public void setHostedSegments(TreeSet<Integer> segments) {
		this.hostedSegments = segments;
	}

	public StarQuery getStarQuery() {
		return this.starQuery;
	}

	public void setStarQuery(StarQuery starQuery) {
		this.starQuery = starQuery;
	}

	public void setSQProcessor(SQProcessor sqProcessor) {
		this.sQ = sqProcessor;
	}
	/**
	 * Only fills the static segment list from a path relative to the working directory; no query
	 * is run.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
		loadDataBase("100/affectation");
	}
}

package zalvirio.worker.orchestrator;

import zalvirio.Aggregator.GrouperObjct;
import zalvirio.Buffers.AggBuffer;
import zalvirio.Buffers.EdgesWriterBuffer;
import zalvirio.Buffers.GroupesWriterBuffer;
import zalvirio.Buffers.OrderingWriterBuffer;
import zalvirio.Buffers.ProcessingBuffer;
import zalvirio.Buffers.SQBuffer;
import zalvirio.Buffers.SortBuffer;
import zalvirio.Buffers.TSBuffer;
import zalvirio.Sorter.SorterObjct;
import zalvirio.processors.SQProcessor;
import zalvirio.processors.TripleStore;
import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.DataStar;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.HyperEdge;
import zalvirio.structs.Lattice;
import zalvirio.structs.Pair;
import zalvirio.structs.PhysicalPlan;
import zalvirio.test.syntGraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;

//this class is the one controlling the TS,and SQs
public class ObjctsHandler extends Thread implements DagThread {
	/**
	 * Polled by the run loop; set by shudown or by event 6.
	 */
	public volatile boolean shutdown=false;

	int CurrentStep=-1;
	
	int inBfrToSave=1;
	TreeMap<Integer, TreeMap<ZalvirioID,ArrayList<HyperEdge>>>  bfrToSave =
			new TreeMap<Integer, TreeMap<ZalvirioID,ArrayList<HyperEdge>>>();

	//commands as (processor id, command)
	static Queue<Pair<Integer, Integer>> queue= new LinkedList<Pair<Integer, Integer>>();

	/**
	 * Index i holds the processor of level i as long as levels run 0..n-1, which the lookups by
	 * entry.getKey() rely on.
	 */
	ArrayList<Pair<SQProcessor,Boolean>> SQs= new ArrayList<>();
	ArrayList<Pair<TripleStore,Boolean>> TSs= new ArrayList<>();
	WritterObject Writter;
	DataSender Sender;
	DataReceiver Receiver;
	/**
	 * Finished flag per level. Entry -1 is always true, so level 0 always sees a finished
	 * predecessor.
	 */
	TreeMap<Integer, Boolean> isFinished= new TreeMap<>();

	Query query;
	PhysicalPlan plan;
	syntGraph graph;//for local tests
	int current_id=0;
	int exitCode;
	private GrouperObjct groupper;
	private SorterObjct sorter;
	private boolean localMode=true;
	private boolean grouperFirstExecution=true;
	private boolean orderFirstExecution=true;
	Lattice ForwardLattice;
	Lattice BackwardLattice;
	
	

	@Override
	public void shudown() {
		shutdown=true;

	}

	/**
	 * Links plan and query both ways before any event is handled.
	 */
	public ObjctsHandler(syntGraph graph, Query query, PhysicalPlan plan,
			Lattice fLattice, Lattice bLattice) {
		this.graph=graph;
		this.query=query;
		this.plan=plan;
		this.plan.setQuery(query);
		this.query.setBestPlan(this.plan);
		this.ForwardLattice=fLattice;
		this.BackwardLattice=bLattice;
	}


	/**
	 * Polls the static queue until shutdown. Each event does one step and usually queues the next,
	 * so the pipeline moves one event at a time. Events: 1 build, 2 start super step, 3 run triple
	 * store, 4 run star query, 5 produce output, 6 stop.
	 */
	public void run(){
		while(!shutdown){
			//let's wait for events
			if(!queue.isEmpty()){
				Pair<Integer, Integer> head=queue.poll();
				switch (head.getU()) {
				case 1:
					// we will generate all TS and all SQs with their links
					// first TSs
					for(Map.Entry<Integer, StarQuery> entry:plan.getStarQueriesLevels().entrySet()){
						boolean isvarMod;
						// Variable mode holds only at level 0 with a head listed among the plan
						// variables.
						if(plan.getVariables().containsKey(entry.getValue().getHead())
								&&entry.getKey()==0){
							isvarMod=true;
						}else{
							isvarMod=false;
						}
						TreeMap<Integer, ArrayList<DataStar>> data;
						// Out stars read forward data, in stars backward data.
						if(entry.getValue().isOut()){
							data=graph.getForwardStars(entry.getValue().getHead());
						}else{
							data=graph.getBackwardStars(entry.getValue().getHead());
						}


						TSBuffer tsBuffer=new TSBuffer(1000,this.query,entry.getValue());
						TripleStore ts=new TripleStore(entry.getKey(), tsBuffer, wrappeData(data),
								this.query, entry.getValue(), isvarMod);
						if(!(entry.getKey()==0
								&&entry.getValue().getHead().startsWith("?")))
							//not for a variable head at level 0
							tsBuffer.settripleStore(ts);
						ts.setHostedSegments(graph.getSegments());
						TSs.add(new Pair<TripleStore, Boolean>(ts, false));
					}
					//now SQs
					ProcessingBuffer prevBuffer=null;
					for(Map.Entry<Integer, StarQuery> entry:plan.getStarQueriesLevels().entrySet()){
						ProcessingBuffer outBuffer;
						// Every level but the last writes into an SQBuffer feeding the next
						// level's triple store, so all stores must exist before this loop.
						if(entry.getKey()<plan.getStarQueriesLevels().size()-1){
							outBuffer=new SQBuffer(1000, entry.getKey(), this.query,
									plan, null,
									this.TSs.get(entry.getKey()+1).getT());
						}else{
							//the last one gets an aggregation, sort or writer buffer

							if(query.getGroupingParams()!=null){
								outBuffer=new AggBuffer(1, query.getGroupingParams(),
										query.getProjectParams(), query, plan);
							} else if(query.getProjectNotOrderingParams()!=null){
								//project 
								outBuffer=new SortBuffer(1, query,plan,query.getOrderingVars().getU());
							}else{

								outBuffer=new EdgesWriterBuffer(1000,entry.getKey());
							}
						}
						// prevBuffer is null for level 0; later code tests getInBuffer()==null to
						// spot the first star query.
						SQProcessor SQ= new SQProcessor(entry.getKey(),prevBuffer,outBuffer,
								this.TSs.get(entry.getKey()).getT(),
								this.TSs.get(entry.getKey()).getT().getTSBuffer(), query,plan
								, ForwardLattice, BackwardLattice);
						prevBuffer=outBuffer;
						this.SQs.add(new Pair<SQProcessor, Boolean>(SQ, false));
					}
					if(query.getGroupingParams()!=null){
						ProcessingBuffer outBuffer;
						try {
							if(query.getOrderingVars()==null){
								outBuffer=new GroupesWriterBuffer(10);
							}else{
								outBuffer=new SortBuffer(10, query,plan,query.getOrderingVars().getU());
							}

							// The casts hold because non-null grouping params made the last star
							// query output an AggBuffer.
							groupper =new GrouperObjct(10, (AggBuffer) prevBuffer, outBuffer,
									((AggBuffer)prevBuffer).getAggOperators(),
									((AggBuffer)prevBuffer).getTypes()
									, query.getGroupingParams().size());
							prevBuffer=outBuffer;
						} catch (IOException e) {
							e.printStackTrace();

						}
					}
					if(query.getOrderingVars()!=null){
						ProcessingBuffer outBuffer;
						outBuffer=new OrderingWriterBuffer(10);
						try {
							// Requires prevBuffer to be a SortBuffer at this point.
							sorter= new SorterObjct(10, (SortBuffer)prevBuffer,outBuffer,
									query.getOrderingVars().getU());
							prevBuffer=outBuffer;
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					//now we expect to have a Writter
					Writter= new WritterObject(this, prevBuffer);
					break;

				case 2:
					CurrentStep++;
					//we are starting a new super step
					//the first one gets its segments to add
					if(CurrentStep==0){
						if(plan.getVariables().containsKey(plan.getStarQueriesLevels()
								.get(0).getHead())){//variable at level 0
							TSs.get(0).getT().addAllSegmentVar(SQs.get(0).getT().getSegmentsSatifyingSQ()
									,plan.getStarQueriesLevels()
									.get(0).getbounds(this.query));
						}else{
							//the case we have a constant:
							//its segment depends on the direction of the star query
							TreeSet<ZalvirioID> bounds=new TreeSet<>();
							ZalvirioID id =this.query.getConsts().get(
									plan.getStarQueriesLevels().get(0).getHead());
							bounds.add(id);
							int sg=0;
							if(plan.getStarQueriesLevels().get(0).isOut()){
								sg=id.get_out_sg();
							}else{
								sg=id.get_in_sg();
							}
							TSs.get(0).getT().addAllSegmentcnst(sg, bounds);
						}
					}
					current_id=CurrentStep;
					// Levels from the current step onward are reset to unfinished.
					for(int i=CurrentStep;i<plan.getStarQueriesLevels().size();i++){
						this.isFinished.put(i,false);
					}
					this.isFinished.put(-1,true);
					ObjctsHandler.addEvent(this.current_id, 3);
					break;
				case 3://run the triple store of the current level
					// Running a triple store always schedules the star query of the same level
					// next.
					this.exitCode= TSs.get(current_id).getT().run();
					ObjctsHandler.addEvent(this.current_id, 4);
					break;
				case 4:
					this.exitCode= SQs.get(current_id).getT().run();
					switch (this.exitCode) {
					case 0://finished local
						// we move to the next one, or write the results
						if(current_id==plan.getStarQueriesLevels().size()-1)
							//if it is the last
							addEvent(current_id, 5);
						else{
							current_id++;
							ObjctsHandler.addEvent(this.current_id, 3);
						}
						break;
					case 1://end of local process
						// Output ready for the next level, so control moves there, or to the output
						// after the last level.
						if (SQs.get(current_id).getT().getOutBuffer().is_Processable()){
							if(current_id==plan.getStarQueriesLevels().size()-1)
								addEvent(current_id, 5);
							else{
								current_id++;
								ObjctsHandler.addEvent(this.current_id, 3);
							}
						}else{
							if(SQs.get(current_id).getT().getInBuffer()==null){
								start_next_TS_Or_SQ();
							}else if(SQs.get(current_id).getT().getInBuffer().is_Processable()){
								//If the Bfr is full, we should process it
								ObjctsHandler.addEvent(this.current_id, 3);
							}else{
								//IF the Bfr is not full
								if(isPreviousFinished(current_id))
									ObjctsHandler.addEvent(this.current_id, 3);
								else{
									run_best_process();
								}
							}
						}
						break;
					case 2://end of both local
						//now we check that all the previous SQ have finished their processing
						if(isPreviousFinished(current_id)){
							this.isFinished.put(current_id, true);
							if(current_id==plan.getStarQueriesLevels().size()-1)
								//if it is the last
								addEvent(current_id, 5);
							else{
								current_id++;
								ObjctsHandler.addEvent(this.current_id, 3);
							}
						}else{
							if (SQs.get(current_id).getT().getOutBuffer().is_Processable()){
								if(current_id==plan.getStarQueriesLevels().size()-1)
									//if it is the last
									addEvent(current_id, 5);
								else{
									current_id++;
									ObjctsHandler.addEvent(this.current_id, 3);
								}
							}else{
								run_best_process();
							}
						}
						break;
					default:
						break;
					}
					break;
				case 5:
					// Local mode drains grouping, then ordering, running the writer after each
					// batch until status is 1. Status starts at 1, so with neither stage the
					// writer runs once.
					if(isFinished.get(this.SQs.size()-1) && localMode){
						//first executing the Grouping buffer if it exists
						int status=1;
						if(groupper!=null){
							try {
								if(grouperFirstExecution){
									groupper.prepareRun();
									grouperFirstExecution=false;
								}
								status=groupper.run();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(sorter!=null){
							//ordering is applied on top of grouping
							try {
								if(orderFirstExecution ){
									sorter.prepareRun();
									orderFirstExecution=false;
								}
								status =sorter.run();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						Writter.run();
						while(status!=1){ // end when we got full output
							try {
								if(sorter==null)
									status=groupper.run();
								else{
									status=sorter.run();
								}

							} catch (IOException e) {
								e.printStackTrace();
							}
							Writter.run();
						}
						
						ObjctsHandler.addEvent(current_id, 6);
					}
					// Outside local mode, groupper and sorter run only on the last step; otherwise
					// the writer runs only when there is ordering without grouping.
					if(isFinished.get(this.SQs.size()-1) && !localMode){
						//check if step is last we then run only Writter and emit event for end
			
						if(isLastStep()){
							//run groupper. run sort, run writter
							if(groupper!=null){
								try {
									groupper.run();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(sorter!=null){
								try {
									sorter.run();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Writter.run();
						}else{
							if(groupper==null
									&&sorter!=null)
								Writter.run();
							//only if we have only ordering we run writer.
						}
						ObjctsHandler.addEvent(current_id, 6);
					}

					// Without grouping or ordering the writer flushes results now, before
					// scheduling continues.
					if(!isFinished.get(this.SQs.size()-1)){//we should move to next step
						if(groupper==null
								&&sorter==null)
							Writter.run();

						run_best_process();
					}
					break;
				case 6:
					System.err.println(" super step finished..... ");
					if(this.isLastStep())
						System.out.println("query procesing finished  ");
					System.out.println("nb results: "+Writter.getSize());
					try {
						// Pauses 100 ms before stopping the loop.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					shutdown=true;
					break;

				default:
					break;
				}
			}
		}
	}


	


	private void generate_grouper() {
		System.out.println(query.getGroupingParams());
		System.out.println(query.getProjectParams());
	}

	private void generate_sorter() {
		System.out.println(query.getOrderingVars());
	}

	/**
	 * True once CurrentStep equals the number of levels.
	 */
	private boolean isLastStep() {
		if(CurrentStep==this.plan.getStarQueriesLevels().size())
			return 	true;
		else
			return false;
			
	}

	private void loadBfr() {
		this.SQs.get(CurrentStep).getT().getInBuffer().addFromAnotherBfr(bfrToSave);
		

	}

	/**
	 * Picks the next event in this order: first-level store, ready store buffer, ready input
	 * buffer, unfinished previous level, then the store itself.
	 */
	private void run_best_process() {
		//then we check if we can run others SQs or TS jobs
		if(this.SQs.get(this.current_id).getT().getInBuffer()==null){//the case of the first SQ
			if(TSs.get(this.current_id).getT().hasMore())
				//TS has more to be processed 
				addEvent(this.current_id,3);
			else{
				//TS has no more, then in buffer of star query will not have more
				start_next_TS_Or_SQ();

			}
		}else
			if(this.TSs.get(this.current_id).getT().getTSBuffer().is_Processable())
				//TripleStore is processable
				addEvent(this.current_id,4);
			else

				if(this.SQs.get(this.current_id).getT().getInBuffer().is_Processable())
					//TS Bfr in Star query is processable
					addEvent(this.current_id,3);
				else
					if(!isFinished.get(this.current_id-1)){//previous not finished: go back to it
						this.current_id--;
						run_best_process();
					}
					else{
						/*here there is no choice but to process the TS.
						 * as long as we have TS.hasMore, we run it, else 
						 * we get out
						*/
						if(this.TSs.get(this.current_id).getT().hasMore())
							ObjctsHandler.addEvent(this.current_id, 3);
						else{
							if(this.SQs.get(this.current_id).getT().getInBuffer().isEmpty())
								start_next_TS_Or_SQ();
							else
								ObjctsHandler.addEvent(this.current_id, 3);

						}
					}

	}

	private void start_next_TS_Or_SQ() {
		if(this.SQs.get(this.current_id).getT().getInBuffer()==null&&
				!this.TSs.get(this.current_id).getT().getTSBuffer().isEmpty())
			//it has something that we can now run on SQ!
			addEvent(this.current_id,4);
		else if(this.SQs.get(this.current_id).getT().getInBuffer()==null&&
				this.TSs.get(this.current_id).getT().getTSBuffer().isEmpty()&&
				this.TSs.get(this.current_id).getT().hasMore())
			ObjctsHandler.addEvent(this.current_id, 3);
		else{
			// Marks this level finished. The last level queues 5 if it has output, otherwise 6.
			this.isFinished.put(this.current_id,true);
			//the last one !
			if(this.current_id==plan.getStarQueriesLevels().size()-1)
				if(!this.SQs.get(current_id).getT().getOutBuffer().isEmpty())
					addEvent(this.current_id, 5);
				else
					//the final case of no data 
					addEvent(this.current_id, 6);
			else
				if(!this.TSs.get(this.current_id).getT().getTSBuffer().isEmpty())//has segment in it
					addEvent(this.current_id,4);
				else{
					// Moves on to the next level and decides again from there.
					this.current_id++;
					this.run_best_process();
				}
		}
	}

	/**
	 * Needs an entry for current_id-1; get would return null, and unboxing it throws
	 * NullPointerException.
	 */
	private boolean isPreviousFinished(int current_id) {
		return isFinished.get(current_id-1);
	}

	/**
	 * The queue is static, so every handler, sender and receiver shares it.
	 */
	public static void addEvent(Integer thrd, Integer cmd){
		ObjctsHandler.queue.add(new Pair<Integer, Integer>(thrd, cmd));
	}


	/**
	 * Same regrouping as in the test: one map per segment keyed by head, with the later star kept
	 * on a duplicate head.
	 */
	private static TreeMap<Integer, TreeMap<ZalvirioID, DataStar>>
	wrappeData(TreeMap<Integer, ArrayList<DataStar>> data) {
		TreeMap<Integer, TreeMap<ZalvirioID, DataStar>> 
		newData= new TreeMap<Integer, TreeMap<ZalvirioID,DataStar>>();
		for(Map.Entry<Integer, ArrayList<DataStar>> x:data.entrySet())
			for(DataStar ds:x.getValue()){
				if(!newData.containsKey(x.getKey())){
					newData.put(x.getKey(), new TreeMap<ZalvirioID, DataStar>());
				}
				newData.get(x.getKey()).put(ds.getHead(), ds);
			}
		return newData;
	}

}

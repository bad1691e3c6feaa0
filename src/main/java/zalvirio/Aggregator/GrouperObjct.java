package zalvirio.Aggregator;

import zalvirio.Buffers.AggBuffer;
import zalvirio.Buffers.ProcessingBuffer;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;
import zalvirio.structs.compositValue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Merges the sorted runs that AggBuffer spilled to numbered files with the entries still held in
 * memory, and emits one aggregated row per key in ascending key order. All merge state is static,
 * so every instance shares the same maps, lists and readers.
 */
public class GrouperObjct {

    /**
     * This method is used to do the aggregates on the sorted hyper edges
     *
     * @param p the grouped hyper edges
     * @return the aggregated values
     */
    public Pair<compositKey,ArrayList> apply_agg(Pair<compositKey,compositValue> p){
        // Results follow the order of AggOperators. An unknown code adds nothing, so the list can
        // be shorter than the operator count.
        ArrayList values = new ArrayList<>();
        for (int i = 0 ; i < AggOperators.size(); i++){
            /*Get aggregation operators in order and do make corresponding result*/
            switch (AggOperators.get(i)){
                case 0:
                    // Average is computed only here, at output time, from the combined value.
                    values.add(p.getU().aggAvg(i));
                    break;
                case 1:
                    // Codes 1 to 4 emit the stored combined value at position i as it is.
                    values.add(p.getU().get(i));
                    break;
                case 2:
                    values.add(p.getU().get(i));
                    break;
                case 3:
                    values.add(p.getU().get(i));
                    break;
                case 4:
                    values.add(p.getU().get(i));
                    break;
                case 5:
                    values.add(p.getU().aggSum(i));
                    break;
                case 6:
                    values.add(p.getU().size());
                    break;
                default:
                    break;
            } 
        }
        /*Return composite key with aggregated value*/
        return new Pair<>(p.getT(),values);
    }
      
    /*Aggregation operators*/
  static ArrayList<Integer> AggOperators = new ArrayList<>();
  static ArrayList<Boolean> flags = new ArrayList<>();
  /*Composite key size*/
  static int compositekeySize;
  /**
   * Maps each key to the set of buffer indices whose current head is that key. Index 0 is the
   * in-memory buffer and index i is temp file i.
   */
  static TreeMap<compositKey,TreeSet<Integer>> top_kies = new TreeMap<>();
  /*Current top most entry of each buffer (index 0 is the in-memory buffer)*/
  static ArrayList<Pair<compositKey,compositValue>> bfr_Top_Kies = new ArrayList<Pair<compositKey,compositValue>>();
  /*File Buffers */
  static ArrayList<BufferedReader> file_buffers = new ArrayList<BufferedReader>();
  /*Current key*/
    static compositKey currentKey;
  /*Number of buffers in the file system*/
  Integer nbbfrFiles;
  /*Reference to a file system buffer*/
  static AggBuffer inbfr;
  /*Reference to an output buffer */
  private ProcessingBuffer outBuffer;
  private static ArrayList<Integer> types;

  /**
   * This constructor is used while integration in the system
   * @param NbBff
   * @param aggBuffer
   * @param outBuffer
   * @param agg_operations
   * @param types
   * @param compositekeySize
   * @throws IOException
   */
  public GrouperObjct(Integer NbBff , AggBuffer aggBuffer,  ProcessingBuffer outBuffer,ArrayList<Integer> agg_operations,
                      ArrayList<Integer> types,int compositekeySize) throws IOException {
      // Assigned to statics, so a later instance overwrites the settings seen by any earlier one.
      GrouperObjct.types = types;
      AggOperators = agg_operations;
      inbfr = aggBuffer;
      nbbfrFiles = NbBff;
      this.outBuffer = outBuffer;
      GrouperObjct.compositekeySize = compositekeySize;
  }

  public GrouperObjct(int nbbfrFiles, AggBuffer aggBuffer, ArrayList<Integer> agg_operations,ArrayList<Integer> types) throws IOException {
      // The key holds the entries of types beyond the operators; the merge is prepared at once.
      this(nbbfrFiles, aggBuffer, null, agg_operations, types, types.size() - agg_operations.size());
      prepareRun();
  }

    /**
     * This method is used to prepare the operator before running it
     *
     * @throws IOException
     */
    public void prepareRun() throws IOException {
        // Temp files are named "1", "2", ... and flush increments the id after each write. Files 1
        // to id-1 therefore exist. File i sits at file_buffers index i-1 and merge index i. Call
        // this only after all adds have finished. An earlier run's readers, heads and keys go first.
        for (BufferedReader bfr : file_buffers)
            bfr.close();
        file_buffers.clear();
        bfr_Top_Kies.clear();
        top_kies.clear();
        for (int i =1 ;i<inbfr.getCurrent_tmpFile_Id();i++){
            BufferedReader bfr = new BufferedReader(new FileReader(Integer.toString(i)));
            file_buffers.add(bfr);
        }
        // Needs at least one entry in inbfr, since firstKey on an empty TreeMap throws
        // NoSuchElementException.
        get_first_kies();
    }

    /**
     * This method is used to run the operator
     * @return 1 when all groups have been produced, 0 when the output buffer is full
     * @throws IOException
     */
    public int run() throws IOException {
        while (outBuffer.can_Add()){
            Pair<compositKey,compositValue> p = (Pair<compositKey, compositValue>) get_next_group();
            // Returns 1 once every buffer is drained. Returning 0 means the output filled first;
            // the next call resumes from the static merge state.
            if(p == null) return 1;
            outBuffer.addKey(apply_agg(p));
        }
        return 0;
    }

    /**
     * This method is used to get next group of edges (If the files are not fully sorted)
     * @return null if nothing to return
     * @throws IOException
     */
    public static Object get_next_group() throws IOException {
        Pair<compositKey, compositValue> p = null;
        Pair<compositKey, compositValue> pp;
        if (top_kies.isEmpty()){
            return null;
        }else {
            boolean first = true;
            // Walks, in ascending index order, every buffer whose head equals the smallest key.
            // Their values are combined into one group.
            for(Integer s :top_kies.firstEntry().getValue()){
                if(s == 0){
                    if (first){
                        // The first contributor supplies the pair. Later contributors are merged
                        // into its value in place by Aggregate.
                        p = new Pair<>(inbfr.firstEntry().getKey(),inbfr.firstEntry().getValue());
                        first = false;
                    }else p.setU(inbfr.Aggregate(p.getU(),inbfr.firstEntry().getValue()));
                    // Removing the head advances the in-memory buffer. p still holds the removed
                    // value object.
                    inbfr.remove(inbfr.firstEntry().getKey());
                    if(!inbfr.isEmpty()) {
                        Pair<compositKey, compositValue> pair = new Pair<>(inbfr.firstEntry().getKey(), inbfr.firstEntry().getValue());
                        bfr_Top_Kies.set(0,pair);
                        // Every key in a buffer is distinct and sorted, so the new head is
                        // strictly greater than the current key. It therefore never lands in the
                        // set being iterated.
                        if (top_kies.containsKey(pair.getT())){
                            top_kies.get(pair.getT()).add(s);
                        }else {
                            TreeSet<Integer> bfrs = new TreeSet<>();
                            bfrs.add(s);
                            top_kies.put(pair.getT(),bfrs);
                        }
                    }
                }else {
                    if(first){
                        // Shares the stored pair object. After the slot is replaced or the file
                        // runs out, s is no longer listed under any key, so this slot is never
                        // read stale.
                        p = bfr_Top_Kies.get(s);
                        first = false;
                    }else p.setU(inbfr.Aggregate(p.getU(),bfr_Top_Kies.get(s).getU()));
                    // When the file is exhausted, s is not re-registered and its reader is
                    // closed, so that buffer drops out of the merge.
                    pp = next_line(file_buffers.get(s-1));
                    if(pp != null){
                        bfr_Top_Kies.set(s,pp);
                        if (top_kies.containsKey(pp.getT())){
                            top_kies.get(pp.getT()).add(s);
                        }else {
                            TreeSet<Integer> bfrs = new TreeSet<>();
                            bfrs.add(s);
                            top_kies.put(pp.getT(),bfrs);
                        }
                    }else file_buffers.get(s-1).close();
                }
            }
            // Removed only after every contributor has advanced. The advanced heads are all
            // greater, so firstKey is still the key just grouped.
            top_kies.remove(top_kies.firstKey());
            return p;
        }
        
    }
    
    
    /**
     * this is used to get first elements of the files if the files are not fully sorted
     * @throws IOException
     */
    static void get_first_kies() throws IOException {
        
      Pair<compositKey,compositValue> pair =new Pair<>(inbfr.firstKey(),inbfr.firstEntry().getValue());
      bfr_Top_Kies.add(pair);
      TreeSet<Integer> bfrs = new TreeSet<>();
      bfrs.add(0);
      top_kies.put(pair.getT(),bfrs);
        for (int i = 0; i<file_buffers.size();i++){
            // Each temp file must hold at least one line. A null result here is dereferenced just
            // below.
            pair = next_line(file_buffers.get(i));
                    /*New Key*/
          bfr_Top_Kies.add(pair);           
          if (top_kies.containsKey(pair.getT())){
            top_kies.get(pair.getT()).add(i+1);
          }else {
              bfrs = new TreeSet<>();
             bfrs.add(i+1);
             top_kies.put(pair.getT(),bfrs);
          }

        }
    }

    /**
     * This method is used to read next line of one of the files in the file system
     * @param file_bfr
     * @return the next hyper edge if present, null if not
     * @throws IOException
     */
    static Pair<compositKey,compositValue> next_line(BufferedReader file_bfr) throws IOException {
    String line = file_bfr.readLine();
    if(line != null){
        return parse_line( line);
    }
    return null;
  }

    /**
     * This method is used to build hyper edges from strings read from files
     * @param line a comma separated line: the key ids followed by the values
     * @return the composite key with its composite value
     */
    private static Pair<compositKey, compositValue> parse_line(String line) {
        // The line must match what AggBuffer.flush writes: key ids, then values, all comma
        // separated. With compositekeySize 2, "3,7,5,1" gives key ids 3 and 7 and values
        // ["5","1"].
        ArrayList<String> keysEValues =new ArrayList<>(Arrays.asList(line.split(",")));
        ArrayList<ZalvirioID> intArray = new ArrayList<ZalvirioID>() ;
    for(int i=0;i<compositekeySize;i++){
          intArray.add(new ZalvirioID(Integer.parseInt(keysEValues.get(i)),0,0));
    }
    compositKey key = new compositKey(intArray);    
    // Prints every parsed line to standard output.
    System.out.println(keysEValues);
    compositValue value = new compositValue(keysEValues.subList(compositekeySize,keysEValues.size()),AggOperators,types);
       return new Pair<>(key, value);
  }


    public static ArrayList<Integer> getAggOperators() {
        return AggOperators;
    }

    public static void setAggOperators(ArrayList<Integer> aggOperators) {
        AggOperators = aggOperators;
    }
}

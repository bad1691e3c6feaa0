package zalvirio.Sorter;

import zalvirio.Buffers.OrderingWriterBuffer;
import zalvirio.Buffers.ProcessingBuffer;
import zalvirio.Buffers.SortBuffer;
import zalvirio.structs.ZalvirioID;
import zalvirio.structs.Pair;
import zalvirio.structs.compositKey;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * K-way merge of the spilled runs and the buffer's in-memory run. All merge state is static, so
 * every instance shares one set of readers and heads.
 */
public class SorterObjct {

	static ArrayList<BufferedReader> file_buffers = new ArrayList<BufferedReader>();
	/**
	 * Current head of each temp file by source index. Slot 0 is set once and never read again,
	 * because the buffer's head is always read from bfr itself.
	 */
	static ArrayList<Pair<compositKey,compositKey>> bfr_Top_Kies = new ArrayList<Pair<compositKey,compositKey>>();
	/**
	 * Maps each source's current head key to the indices showing it, so firstEntry gives the
	 * smallest key and first() breaks ties by lowest index, buffer before files.
	 */
	static TreeMap<compositKey, TreeSet<Integer>> top_kies = new TreeMap<compositKey, TreeSet<Integer>>();
	static compositKey currentKey;
	static ArrayList<Boolean> flags = new ArrayList<Boolean>();
    static ArrayList<Integer> AggOperators = new ArrayList<Integer>();
	static int compositekeySize=1;
	static SortBuffer bfr;
	static boolean isAsc=true;
	private ProcessingBuffer outBuffer;
	


	public SorterObjct(Integer nbbfrFiles, SortBuffer inBfr, ProcessingBuffer outBuffer, boolean isAsc) throws IOException {
		SorterObjct.isAsc = isAsc;
		bfr = inBfr;
		this.outBuffer = outBuffer;
	}
	
	/**
	 * Merges into an output buffer that takes the whole order, prepared at once.
	 */
	public SorterObjct(int nbbfrFiles, SortBuffer inBfr, boolean isAsc) throws IOException {
		this(nbbfrFiles, inBfr, new OrderingWriterBuffer(Integer.MAX_VALUE), isAsc);
		prepareRun();
	}

	public ProcessingBuffer getOutBuffer() {
		return outBuffer;
	}

	public void prepareRun() throws IOException{
		
		// The key size is the buffer's; spilled lines are cut by it. The reader for temp file i
		// sits at index i-1 of file_buffers. An earlier run's readers and heads go first.
		compositekeySize = bfr.firstKey().size();
		for(BufferedReader reader : file_buffers)
			reader.close();
		file_buffers.clear();
		bfr_Top_Kies.clear();
		top_kies.clear();
		for(int i=1;i<bfr.getCurrent_tmpFile_Id();i++){
			BufferedReader reader = new BufferedReader(new FileReader(Integer.toString(i)));
			file_buffers.add(reader);
		}
		
		get_first_kies();
	}
	
	/**
	 * Returns 1 once every source is drained and 0 when the output buffer refuses more; a later
	 * call then resumes where this one stopped.
	 */
	public int run() throws IOException {
		while(outBuffer.can_Add()){
			Pair<compositKey,compositKey> p = (Pair<compositKey, compositKey>) get_next_tuple();
			if(p!=null)
				outBuffer.addSortKey(p);
			else
				return 1;
		}
		return 0;
	}

	// index 0 is the in-memory buffer, index i+1 is temp file i
	static void get_first_kies() throws IOException {
		// The in-memory buffer must not be empty, or TreeMap.firstKey throws
		// NoSuchElementException. Each temp file must hold at least one line, because a null head
		// is dereferenced below.
		Pair<compositKey,compositKey> pair = new Pair<compositKey,compositKey>(bfr.firstKey(), bfr.firstEntry().getValue().get(0));
		bfr_Top_Kies.add(pair);
		TreeSet<Integer> bfrs = new TreeSet<Integer>();
		bfrs.add(0);
		top_kies.put(pair.getT(), bfrs);
		
		for(int i=0; i<file_buffers.size(); i++){
			pair = next_line(file_buffers.get(i));
			bfr_Top_Kies.add(pair);
            if(top_kies.containsKey(pair.getT())){
                top_kies.get(pair.getT()).add(i+1);
            }
            else{
                bfrs = new TreeSet<Integer>();
                bfrs.add(i+1);
                top_kies.put(pair.getT(), bfrs);
            }

		}		
		
	}

	static Object get_next_tuple() throws IOException {
		Pair<compositKey,compositKey> p = null;

		if(top_kies.isEmpty())
			return null;
		int idBfr = top_kies.firstEntry().getValue().first();
		if(idBfr==0) {
			p = new Pair<compositKey,compositKey>(bfr.firstEntry().getKey(), bfr.firstEntry().getValue().get(0));

			top_kies.get(p.getT()).remove(idBfr);
			if(top_kies.get(p.getT()).size()==0) {
				top_kies.remove(p.getT());
			}
			
			// Drop the value just emitted, remove its key once the list is empty, then register
			// the buffer's new head, if any, under index 0.
			bfr.firstEntry().getValue().remove(0);
			if(bfr.firstEntry().getValue().size()==0) {
				bfr.remove(bfr.firstEntry().getKey());
			}
			if(bfr.isEmpty()==false) {
				Pair<compositKey,compositKey> pair = new Pair<compositKey,compositKey>(bfr.firstEntry().getKey(), bfr.firstEntry().getValue().get(0));
	            if(top_kies.containsKey(pair.getT())){
	                top_kies.get(pair.getT()).add(idBfr);
	            }
	            else{
					TreeSet<Integer> bfrs = new TreeSet<Integer>();
					bfrs.add(idBfr);
					top_kies.put(pair.getT(), bfrs);		            }
			}
		}
		else {
			p = bfr_Top_Kies.get(idBfr);
			top_kies.get(p.getT()).remove(idBfr);
			if(top_kies.get(p.getT()).size()==0) {
				top_kies.remove(p.getT());
			}
			
			Pair<compositKey,compositKey> pp = next_line(file_buffers.get(idBfr-1));
			// A null line means the file is exhausted. Its reader is closed and its index is then
			// absent from top_kies, so it is never picked again.
			if(pp!=null) {
				bfr_Top_Kies.set(idBfr,pp);
	            if(top_kies.containsKey(pp.getT())){
	                top_kies.get(pp.getT()).add(idBfr);
	            }
	            else{
					TreeSet<Integer> bfrs = new TreeSet<Integer>();
					bfrs.add(idBfr);
					top_kies.put(pp.getT(), bfrs);		            }
			}
			else
				file_buffers.get(idBfr-1).close();
		}
		
		return p;
	}

	static Pair<compositKey,compositKey> next_line(BufferedReader file_bfr) throws IOException {
		String line = file_bfr.readLine();
		if(line!=null) {
			return parse_line(line);
		}
		return null;
	}

	/**
	 * The first compositekeySize fields form the key and the rest the value. With a size of 1,
	 * "5,7,9" gives key [5] and value [7,9]. A field is an id, or an aggregate value that keeps its
	 * fraction.
	 */
	private static Pair<compositKey,compositKey> parse_line(String line) {
		ArrayList<String>  keysEValues = new ArrayList<String>(Arrays.asList(line.split(",")));
		ArrayList<ZalvirioID> keyArray = new ArrayList<ZalvirioID>();
		ArrayList<ZalvirioID> valueArray = new ArrayList<ZalvirioID>();
		
		for(int i=0;i<compositekeySize;i++) {
			keyArray.add(parse_field(keysEValues.get(i)));
		}
		for(int i=compositekeySize;i<keysEValues.size();i++) {
			valueArray.add(parse_field(keysEValues.get(i)));
		}
		
		compositKey key = new compositKey(keyArray, isAsc);
		compositKey value = new compositKey(valueArray);
		return new Pair<compositKey,compositKey>(key, value);
	}

	private static ZalvirioID parse_field(String field) {
		if (field.contains("."))
			return new ZalvirioID(Double.valueOf(field));
		return new ZalvirioID(Long.parseLong(field), 0, 0);
	}
}

/*
 * Groups segment numbers by their property-index signature, which is stored as a BitSet key kept
 * in order by CustomBitSetComparator. loadLattice feeds each file line to add_node, which adds the
 * segment to the LatticeNode for an existing equal signature or creates a new one. satisfying then
 * scans every entry for signatures containing a given key.
 */
package zalvirio.structs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Lattice {
    
    TreeMap<BitSet,LatticeNode> data = new TreeMap<>(new CustomBitSetComparator());

    int Nbpropr;
    public Lattice(int nbpropr){
        Nbpropr=nbpropr;
    }

    /**
     * get all to be processed
     * @param key
     * @return
     */
    public ArrayList<LatticeNode> satisfying(BitSet key){
        ArrayList<LatticeNode> results = new ArrayList<>();
        Iterator<Map.Entry<BitSet, LatticeNode>> it = data.entrySet().iterator();
        while (it.hasNext()) {
           // The key is cloned on each pass because and() changes it in place. An entry matches
           // when key AND signature equals key, so key is a subset: {1} matches {1,3} but not
           // {2,3}.
           BitSet tmpKey = (BitSet) key.clone();

            Map.Entry<BitSet, LatticeNode> en = it.next();
           tmpKey.and(en.getKey()); // Intersection

           if(tmpKey.equals(key)){
               results.add(en.getValue());
           }
        }
        return results;
    }
    public void add_node(int[] signature,Integer segment){
        BitSet b = new BitSet(Nbpropr);
        for (int en : signature) {
            b.set(en);
        }
        // Equal signatures share one node, so a repeated signature only appends its segment.
        if(data.containsKey(b)){
            data.get(b).segments.add(segment);
        }
        else {
            LatticeNode ln = new LatticeNode();
            ln.segments.add(segment);
            data.put(b,ln);
        }
    }

    public void loadLattice(String dataPath) {
        try (BufferedReader br = new BufferedReader(new FileReader(dataPath))) {
            String line;
            while ((line = br.readLine()) != null){
                // Each line is expected as tab-separated integer indices, a semicolon, then the
                // segment number; a non-numeric field throws NumberFormatException.
                int[] signature = Arrays.stream(line.split(";")[0].split("\t")).mapToInt(Integer::parseInt).toArray();
                Integer sg = Integer.parseInt(line.split(";")[1]);
                add_node(signature,sg);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

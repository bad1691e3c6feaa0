/*
 * Computes, for each query node id, the node ids reached at each hop count, stored as node to
 * distance to node set. generate_Distances runs a level-by-level search from every entry of
 * q.nodes, using the static visted and current maps as scratch. It then records each reached label
 * and its level through add. isInHOP answers reachability from this table. MaxHop keeps the
 * largest distance seen by any instance, and clear does not reset it.
 */
package zalvirio.optimizer;

import zalvirio.query.Query;
import zalvirio.query.QueryNodeEdge;
import zalvirio.query.StarQuery;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class Distances extends TreeMap<Integer, TreeMap<Integer, TreeSet<Integer>>>
{
    /**
     * Label to the level at which the running search first reached it.
     */
    static TreeMap<String, Integer> visted = new TreeMap<String, Integer>();
    /**
     * Level to the labels queued for it; only the level being expanded and the next one are
     * present.
     */
    static TreeMap<Integer, TreeSet<String>> current = new TreeMap<Integer, TreeSet<String>>();
    static int MaxHop =0;

    // breadth-first search from every query node, recording the hop distance to each reached node
    public void generate_Distances(Query q){

        for(Map.Entry<String, Integer> s : q.nodes.entrySet()){
            visted.clear();
            current.clear();
            // Each round expands level i, which fills level i+1, then drops level i. Example:
            // start A reaches B at level 1, and B's edges queue A at level 2. A is already
            // visited, so nothing is queued at level 3 and the loop stops.
            int i = 0;
            TreeSet<String> nds = new  TreeSet<String>();
            nds.add(s.getKey());
            current.put(i, nds);
            while (!current.isEmpty()){
                Next(q, i);
                current.remove(i);
                i++;
            }
            add_Distances(s.getKey(), visted, q);
        }

    }

    /**
     * Files node2 under node1 and distance, creating the inner map and set as needed; repeating
     * the same triple leaves the set unchanged.
     */
    public void add(Integer node1, Integer node2, Integer distance) {
        if(MaxHop < distance)
            MaxHop=distance;
        if(this.containsKey(node1)){
            if(this.get(node1).containsKey(distance)){
                this.get(node1).get(distance).add(node2);
            }else{
                TreeSet<Integer> nds = new TreeSet<Integer>();
                nds.add(node2);
                this.get(node1).put(distance, nds);
            }
        } else {
            TreeSet<Integer> nds = new TreeSet<Integer>();
            nds.add(node2);
            TreeMap<Integer, TreeSet<Integer>> distances = new TreeMap<Integer, TreeSet<Integer>> ();
            distances.put(distance, nds);
            this.put(node1, distances);
        }
    }

    /**
     * Each unvisited label at level i is marked with distance i. The edge labels of its star in
     * both the in-star and out-star maps are queued at i+1. Labels already visited are skipped, so
     * the first level reached is kept, and the TreeSet merges duplicates within a level.
     */
    void Next(Query q, int i){
        for(String str : current.get(i)){
            if(!visted.containsKey(str)){
                visted.put(str, i);
                if(q.getInStarQueries().containsKey(str)){
                    StarQuery Tmpsq = q.getInStarQueries().get(str);
                    for(QueryNodeEdge em : Tmpsq.getEdges()){
                        if(!current.containsKey(i+1)){
                            TreeSet<String> nds = new TreeSet<String>();
                            nds.add(em.getNodeLabel());
                            current.put(i+1, nds);
                        }else {
                            current.get(i+1).add(em.getNodeLabel());
                        }
                    }
                }
                if(q.getOutStarQueries().containsKey(str)){
                    StarQuery sq2 = q.getOutStarQueries().get(str);
                    for(QueryNodeEdge em : sq2.getEdges()){
                        if(!current.containsKey(i+1)){
                            TreeSet<String> nds = new TreeSet<String>();
                            nds.add(em.getNodeLabel());
                            current.put(i+1, nds);
                        }else {
                            current.get(i+1).add(em.getNodeLabel());
                        }
                    }
                }
            }
        }
    }

    void add_Distances(String node, TreeMap<String, Integer> visted, Query q){
        for(Map.Entry<String, Integer> s : visted.entrySet()){
            // Labels are turned into ids through q.nodes, so every reached label must be a key
            // there.
            add(q.nodes.get(node), q.nodes.get(s.getKey()), s.getValue());
        }
    }

    public boolean isInHOP(int i, int j, int hop) {
        boolean isIn =false;
        // Checks distances 0 through hop inclusive. Distance 0 holds the node itself, so
        // isInHOP(i, i, h) is true. After generate_Distances, each id in q.nodes has a row, since
        // every search visits its start at level 0.
        for(int k=0; k<=hop;k++){
            if(this.get(i).containsKey(k))
                if(this.get(i).get(k).contains(j)){
                    isIn = true;
                    break;
                }
        }
        return isIn;
    }
}

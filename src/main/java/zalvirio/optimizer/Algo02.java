/*
 * Builds candidate physical plans for a query by recursive expansion over Node states. Each branch
 * starts from a Node whose allowed set holds the stars with constant heads, minus the starting
 * star. addStar then merges the star's edge signature, recomputes the allowed set and appends the
 * star to the plan. Branches work on clones, so siblings don't alter one another's sets, and a
 * Node whose allowed set becomes empty is one result.
 */
package zalvirio.optimizer;

import zalvirio.query.Query;
import zalvirio.query.StarQuery;
import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.QDAG_BitSet;

import java.util.ArrayList;
import java.util.Map;

/**
 * Enumerates plans depth-first from every star. Each step adds an allowed star whose head is
 * within MaxDistance hops of the previous head. State is static, so finalResults and nbSolutions
 * keep growing across constructions; the distances are rebuilt for each query.
 */
public class Algo02 {

    /**
     * Hop limit passed to isInHOP. With 1, the next star's head must be the previous head itself
     * or one hop from it.
     */
    static int MaxDistance = 1;
    static int nbSolutions = 0;
    static Query q;
    static Distances dists = new Distances();
    static int nbStars;




    public  static ArrayList<PhysicalPlan> finalResults = new ArrayList<>();
    public Algo02(Query q){
        Algo02.q=q;
        // The distances are this query's alone.
        dists.clear();
        dists.generate_Distances(q);
        q.distances =dists;
        System.out.println("max hop; "+ Distances.MaxHop);
        Long start =System.currentTimeMillis();
        for(int  g=0;g<q.IdStars.size();g++){

            nbStars = q.IdStars.size();
            // A new set for each start star, because the branch clears and sets bits in place.
            QDAG_BitSet alwed = new QDAG_BitSet(nbStars);

            // Stars whose head does not begin with "?" are allowed from the outset.
            add_constants(alwed);
            Node nd = new Node();
            nd.plan = new PhysicalPlan();
            nd.allowed = alwed;

            // The starting star is removed before addStar. addStar will not re-allow it, because
            // its signature is by then part of edges.
            nd.allowed.clear(g);
            addStar(q.IdStars.get(g), nd);
            generate_next(q.IdStars.get(g).getHeadId(), nd);
        }
        Long end =System.currentTimeMillis();
        System.out.println(nbSolutions +" in " +(end-start));
    }

    private static void add_constants(QDAG_BitSet alwed) {
        for(Map.Entry<Integer, StarQuery> s : q.IdStars.entrySet()){
            if(!s.getValue().getHead().startsWith("?"))
                alwed.set(s.getKey());
        }
    }

    public static void generate_next(int node, Node nd) {
        if(!nd.allowed.isEmpty()){

            // Walks only the set bits. Each qualifying star gets a cloned child, so this loop's
            // own nd.allowed stays unchanged while it iterates.
            for (int  i = nd.allowed.nextSetBit(0); i >= 0; i = nd.allowed.nextSetBit(i + 1)){
                // If no allowed star's head is within reach, the branch ends without adding a
                // result.
                if(q.distances.isInHOP(node, q.IdStars.get(i).getHeadId(), MaxDistance)){
                    Node ndTmp = nd.clone();
                    ndTmp.allowed.clear(i);
                    addStar(q.IdStars.get(i),ndTmp);
                    generate_next(q.IdStars.get(i).getHeadId(),ndTmp );
                }
            }
        }else{
            // Reached only when no star remains allowed; the node's plan counts as one solution.
            finalResults.add(nd.plan);
            nbSolutions++;

        }
    }

    static void update_AllowedList(StarQuery sq, Node nd) {

        // The bound is the highest set bit plus one. nextSetBit jumps i to the next set bit, and
        // the loop's i++ then moves past it; an empty set skips the loop.
        int j = nd.allowed.length();
        for (int i = 0; i<j; i++) {
            i = nd.allowed.nextSetBit(i);
            StarQuery tmpStar = q.IdStars.get(i);
            // First pass: drop every allowed star for which nd.edges.Include(its signature) holds.
            if(nd.edges.Include(tmpStar.getSignature()))
                nd.allowed.clear(i);


        }
        // Second pass: for each node bit of the added star, the star ids that Query.Heads lists
        // for that node index become allowed unless edges already includes their signature.
        int k = sq.getNodeSignature().length();
        for (int i =0; i<k; i++){
            i = sq.getNodeSignature().nextSetBit(i);
            ArrayList<Integer> tmpArray = Query.Heads.get(i);
            for (int kk : tmpArray) {
                StarQuery tmpStar = q.IdStars.get(kk);

                if(!nd.edges.Include(tmpStar.getSignature()))
                    nd.allowed.set(kk);
            }


        }


    }


    public static void addStar(StarQuery starQuery, Node nd) {
        // Edges must absorb the new star before update_AllowedList, so that its first pass can
        // drop whatever the new edges now include.
        nd.edges.or(starQuery.getSignature());
        update_AllowedList(starQuery , nd);
        nd.plan.addStarQuery(starQuery);

    }
}

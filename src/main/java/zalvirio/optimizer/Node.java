/*
 * Search state for one plan branch: the edge bits covered so far, the stars still allowed, and the
 * plan built so far.
 */
package zalvirio.optimizer;

import zalvirio.structs.PhysicalPlan;
import zalvirio.structs.QDAG_BitSet;

public class Node implements Cloneable{

    /**
     * Only edges starts filled; allowed and plan must be set before clone, which dereferences
     * both.
     */
    QDAG_BitSet edges = new QDAG_BitSet();
    PhysicalPlan plan;
    public QDAG_BitSet allowed;


    @Override
    public Node clone()
    {
        // Each field gets its own clone() result instead of the parent's reference, so the child
        // can change its sets separately from the parent.
        Node n = new Node();
        n.allowed = (QDAG_BitSet) this.allowed.clone();
        n.plan = this.plan.clone();
        n.edges = (QDAG_BitSet) this.edges.clone();
        return n;
    }

}

package zalvirio.query;

import java.util.BitSet;

// a tuple holding a covering flag and the set of covered positions
class coveringResult {
    /**
     * isCovering defaults to false and covered to null until they are assigned.
     */
    boolean isCovering;
    BitSet covered;
    @Override
	public String toString() {
		return "coveringResult [isCovering=" + isCovering + ", covered=" + covered + "]";
	}
    
}

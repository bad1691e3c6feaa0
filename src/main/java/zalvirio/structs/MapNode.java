/*
 * Enumerates ordered assignments of distinct ids to variables through recursion inside the
 * constructor. Each node clones its lists and set before passing them to a child, so sibling
 * branches don't see each other's choices; only finalResults is shared.
 */
package zalvirio.structs;

import zalvirio.query.Query;

import java.util.ArrayList;
import java.util.TreeSet;

public class MapNode
{

	ArrayList<String> rest;
	TreeSet<ZalvirioID> universeRest;
	ArrayList<ZalvirioID> mappings;
	Query query;

	/**
	 * Recursively assigns the remaining ids of the universe to the remaining
	 * variables; complete mappings of nbvars ids are added to finalResults.
	 */
	public MapNode(ArrayList<ZalvirioID> mappings, TreeSet<ZalvirioID> universe, ArrayList<String> rest,
			Integer level, ArrayList<ArrayList<ZalvirioID>> finalResults, Query query,int nbvars)
	{

		this.rest = rest;
		this.universeRest = universe;
		this.mappings = mappings;
		this.query = query;

		if ((universe.size() > 0) && (level > 0))
		{
			for (ZalvirioID i : universe)
			{
				ArrayList<ZalvirioID> tmpMappings = (ArrayList<ZalvirioID>) mappings.clone();
				
				// Variables are taken from the end of rest. An id that fails the filter is not
				// appended, but the branch still recurses with that id removed.
				if(query.verify_filtering(rest.get(level-1), i))
				tmpMappings.add(i);
				ArrayList<String> restTmp = (ArrayList<String>) rest.clone();
				restTmp.remove(level - 1);
				@SuppressWarnings("unchecked")
				TreeSet<ZalvirioID> universeTmp = (TreeSet<ZalvirioID>) universe.clone();
				universeTmp.remove(i);
				new MapNode(tmpMappings, universeTmp, restTmp, level - 1, finalResults, query,nbvars);

			}
		} else
		{
			// Branches that skipped an id finish with fewer than nbvars ids and are dropped here.
			// A branch that runs out of ids before level 0 also adds nothing.
			if ((level == 0)&&(mappings.size()==nbvars)) {
				finalResults.add(mappings);
			}
		}
	}

}

/*
 * Collects star queries in the order they arrive and numbers each ?-variable by the star where it
 * first appears and its position there, so names and (star, position) slots can be mapped both
 * ways. addStarQuery fills the forward map and the head in/out levels. updateStructs must then run
 * to build the reverse index that getVarFromIds and levelIsRegexRestrined read.
 * levelIsRegexRestrined also needs setQuery, since it asks the query about each slot.
 */
package zalvirio.structs;

import zalvirio.query.Query;
import zalvirio.query.QueryNodeEdge;
import zalvirio.query.StarQuery;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class PhysicalPlan implements Cloneable, Serializable
{

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query query) {
		this.query = query;
	}

	/**
	 * Star queries keyed by the order in which addStarQuery received them, starting at 0.
	 */
	private TreeMap<Integer, StarQuery> starQueriesLevels = new TreeMap<Integer, StarQuery>();
	/**
	 * Maps a variable name to (flag, (star index, position in that star)); addStarQuery sets the
	 * flag to false.
	 */
	private TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>> variablesToIDS = new TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>>();
	/**
	 * Reverse of variablesToIDS: star index to position to variable name. Only updateStructs fills
	 * it.
	 */
	private TreeMap<Integer, TreeMap<Integer, String>> IdsofIDS = new TreeMap<Integer, TreeMap<Integer, String>>();
	/**
	 * Maps a head variable to (index of the star where it heads a non-out star, index of the star
	 * where it heads an out star), with -1 for a side not yet seen.
	 */
	private TreeMap<String, Pair<Integer, Integer>> variable_In_out_levels = new TreeMap<String, Pair<Integer, Integer>>();
	private Integer nbStarQueries = 0;

	private Query query;

	public Pair<Integer, Integer> findLevelHyperEdge(String var)
	{
		// Returns (star index, position) for var. An unknown name makes get return null, so getU
		// throws NullPointerException.
		return getVariables().get(var).getU();
	}

	public String getVarFromIds(Integer level, Integer Position)
	{
		// Reads only IdsofIDS, so it finds nothing before updateStructs has run; an unknown level
		// throws NullPointerException.
		return IdsofIDS.get(level).get(Position);
	}

	/**
	 * @return the starQueriesLevels
	 */
	public TreeMap<Integer, StarQuery> getStarQueriesLevels()
	{
		return starQueriesLevels;
	}

	/**
	 * @param starQueriesLevels the starQueriesLevels to set
	 */
	public void setStarQueriesLevels(TreeMap<Integer, StarQuery> starQueriesLevels)
	{
		this.starQueriesLevels = starQueriesLevels;
	}

	/**
	 * @return the variables
	 */
	public TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>> getVariables()
	{
		return variablesToIDS;
	}

	/**
	 * @param variables the variables to set
	 */
	public void setVariables(TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>> variables)
	{
		this.variablesToIDS = variables;
	}

	/**
	 * @return the nbStarQueries
	 */
	public int getNbStarQueries()
	{
		return nbStarQueries;
	}

	/**
	 * @param nbStarQueries the nbStarQueries to set
	 */
	public void setNbStarQueries(int nbStarQueries)
	{
		this.nbStarQueries = nbStarQueries;
	}

	/**
	 * shallow
	 *
	 */
	@Override
	public PhysicalPlan clone()
	{
		try
		{
			// super.clone copies every field reference, so query and IdsofIDS stay shared with the
			// original. The three maps below are replaced by TreeMap copies that still hold the
			// same StarQuery and Pair objects.
			PhysicalPlan p = (PhysicalPlan) super.clone();

			@SuppressWarnings("unchecked")
			TreeMap<Integer, StarQuery> SQL = (TreeMap<Integer, StarQuery>) this.starQueriesLevels.clone();

			@SuppressWarnings("unchecked")
			TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>> vars = (TreeMap<String, Pair<Boolean, Pair<Integer, Integer>>>) this.variablesToIDS.clone();

			@SuppressWarnings("unchecked")
			TreeMap<String, Pair<Integer, Integer>> var_In_out_levels = (TreeMap<String, Pair<Integer, Integer>>) variable_In_out_levels
					.clone();

			p.nbStarQueries = nbStarQueries;
			p.starQueriesLevels = SQL;
			p.variablesToIDS = vars;
			p.variable_In_out_levels = var_In_out_levels;

			return p;
		} catch (CloneNotSupportedException e)
		{
			// this should not happen, since we are Cloneable
			throw new IllegalStateException(e);
		}
	}

	public void updateStructs()
	{
		// Inverts variablesToIDS into IdsofIDS. Run it after the last addStarQuery or
		// setVariables. It adds and overwrites entries but never removes any.
		for (Map.Entry<String, Pair<Boolean, Pair<Integer, Integer>>> e : this.variablesToIDS.entrySet())
		{
			this.addvarToIds(e.getKey(), e.getValue().getU().getT(), e.getValue().getU().getU());
		}
	}

	public void addHeadLevel(StarQuery sq)
	{

		// Assumes sq is the star added last, because nbStarQueries - 1 is taken as its index. Only
		// a head listed among sq's own variables is tracked. Example: an out star 0 with head ?x
		// gives (-1,0); a later non-out star 2 with head ?x gives (2,0).
		if (sq.getVariables().contains(sq.getHead()))
		{
			Pair<Integer, Integer> levels;
			if (variable_In_out_levels.containsKey(sq.getHead()))
			{
				if (sq.isOut())
				{
					levels = new Pair<Integer, Integer>(variable_In_out_levels.get(sq.getHead()).getT(),
							nbStarQueries - 1);
				} else
				{
					levels = new Pair<Integer, Integer>(nbStarQueries - 1,
							variable_In_out_levels.get(sq.getHead()).getU());
				}
			} else
			{
				if (sq.isOut())
				{
					levels = new Pair<Integer, Integer>(-1, nbStarQueries - 1);
				} else
				{
					levels = new Pair<Integer, Integer>(nbStarQueries - 1, -1);
				}
			}
			variable_In_out_levels.put(sq.getHead(), levels);
		}
	}

	public void addStarQuery(StarQuery sq)
	{

		sq.ExtractpredicateSet();
	
		int level = 0;
		// The counter starts at 0 with the head, if it is an unseen ?-variable, then follows edge
		// order. A variable seen in an earlier star keeps its earlier slot. Example: star 0 with
		// head ?x and edges ?y, ?z gives ?x=(0,0), ?y=(0,1), ?z=(0,2); star 1 with head ?y and
		// edge ?w then gives only ?w=(1,0).
		if (sq.getHead().startsWith("?") && !this.variablesToIDS.containsKey(sq.getHead()))
		{
			Pair<Boolean, Pair<Integer, Integer>> p = new Pair<Boolean, Pair<Integer, Integer>>(false,
					new Pair<Integer, Integer>(nbStarQueries, level));
			this.variablesToIDS.put(sq.getHead(), p);
			level++;
		}
		for (QueryNodeEdge var : sq.getEdges())
		{
			
			if (var.getNodeLabel().startsWith("?") && !variablesToIDS.containsKey(var.getNodeLabel()))
			{
				
				Pair<Boolean, Pair<Integer, Integer>> p = new Pair<Boolean, Pair<Integer, Integer>>(false,
						new Pair<Integer, Integer>(nbStarQueries, level));
				this.variablesToIDS.put(var.getNodeLabel(), p);
				level++;
			}
		}
		// The post-increment stores sq under the old count, so addHeadLevel sees nbStarQueries - 1
		// as sq's index.
		starQueriesLevels.put(nbStarQueries++, sq);
		addHeadLevel(sq);
	}

	private void addvarToIds(String var, Integer level, int Position)
	{
		if (IdsofIDS.containsKey(level))
		{
			IdsofIDS.get(level).put(Position, var);
		} else
		{
			TreeMap<Integer, String> mappings = new TreeMap<Integer, String>();
			mappings.put(Position, var);
			IdsofIDS.put(level, mappings);
		}
	}

	public TreeMap<String, Pair<Integer, Integer>> get_variable_In_out_levels()
	{
		return variable_In_out_levels;
	}

	@Override
	public String toString()
	{
		// Shows only Object's class name and identity hash, not the plan's contents.
		return "PhysicalPlan [toString()=" + super.toString() + "]";
	}

	/**
	 * 
	 * @param level require the lebel of starquary to check
	 * @return list of indexs that have a regexpredicates
	 * NULL if there is non;
	 */
	public TreeSet<Integer> levelIsRegexRestrined(int level)
	{
		// Needs updateStructs to have run, and setQuery too whenever the level has entries. A
		// level with no entries also yields null.
		TreeSet<Integer> ls = new TreeSet<Integer>();
		if (IdsofIDS.containsKey(level))
		{
			for (Map.Entry<Integer,String> e : IdsofIDS.get(level).entrySet()){
				if(query.varRegexBounded(level, e.getKey()))ls.add(e.getKey());
			}
		}
		if(ls.size()>0)
			return ls;
		else
			return null;
	}
	
	

}

/*
 * Reads the SQLite dictionary file dic_1, whose tables dic_<sg> map integer ids to string values.
 * getValues writes the values for a set of ZalvirioID objects into those objects, and getIDs
 * gathers every id whose value MATCHes a pattern. Each method opens its own connection into the
 * shared static fields. It closes that connection on success, or through close() when an exception
 * is caught. main runs getValues on fixed ids as a manual check.
 */
package zalvirio.processors;

import zalvirio.structs.ZalvirioID;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class dicEncoder
{

	/**
	 * Overwritten by every getValues or getIDs call.
	 */
	static Connection c = null;
	static Statement stmt = null;

	/**
	 * Writes each returned value into the ZalvirioID objects. Returns 0 on success and 1 when any
	 * exception is caught.
	 */
	static int getValues(Integer sg, Set<ZalvirioID> ids)
	{

		TreeMap<Integer, String> mappings = new TreeMap<Integer, String>();

		try
		{
			// Loading the class registers the SQLite JDBC driver with DriverManager; if the driver
			// is absent, the catch returns 1.
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:dic_1");
			c.setAutoCommit(false);
			System.out.println("Opened database successfully");

			stmt = c.createStatement();

			// The ids are written into the text as quoted literals, e.g. ids 5 and 7 with sg 1
			// give SELECT id,value FROM dic_1 where id in ("5","7");
			String query = "SELECT id,value FROM dic_" + sg + " where id in (";

			boolean first = true;
			for (ZalvirioID id : ids)
			{
				if (first)
				{
					query += "\"" + id.get_Long_Value() + "\"";
					first = false;
					continue;
				}
				query += ",\"" + id.get_Long_Value() + "\"";
			}

			query += ");";

			System.out.println(query);
			ResultSet rs = stmt.executeQuery(query);
			Iterator<ZalvirioID> it = ids.iterator();
			// Each row's value goes to the id that the row names, whatever the order of rows; an
			// id with no row gets no value.
			while (rs.next())
			{

				// At most ids.size() rows are used; once the iterator runs out the loop stops.
				if (!it.hasNext())
					break;
				long id = rs.getLong("id");
				String value = rs.getString("value");
				// gid starts as the next id in set order and is replaced by whichever id has the
				// row's long value, scanning all ids for each row.
				ZalvirioID gid = it.next();
				for (ZalvirioID x : ids)
					if (x.get_Long_Value() == id)
						gid = x;
				System.out.println("===========");

				gid.set_String_ID_Value(value);
				System.out.println(gid.get_Long_Value() + " " + gid.get_String_ID_Value());

			}
			rs.close();
			stmt.close();
			c.close();
		} catch (Exception e)
		{
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			close();
			return 1;
		}
		System.out.println("Operation done successfully");
		return 0;
	}

	static TreeMap<Integer, String> verifyRegularExpressionForIDs(Integer sg, TreeSet<ZalvirioID> ids,
																	String regularExpression)
	{
		return null;

	}

	/**
	 * Returns id to value for every row whose value MATCHes the pattern, or null when the
	 * dictionary can't be read.
	 */
	static TreeMap<Integer, String> getIDs(Integer sg, String regularExpression)
	{

		TreeMap<Integer, String> mappings = new TreeMap<Integer, String>();

		try
		{
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:dic_1");
			c.setAutoCommit(false);
			System.out.println("Opened database successfully");

			stmt = c.createStatement();

			// Only the table name is concatenated; the pattern is bound as a parameter after
			// literalValue strips its quotes.
			String query = "SELECT id,value FROM dic_" + sg + " where value MATCH ?;";

			PreparedStatement ps = c.prepareStatement(query);
			stmt = ps;
			ps.setString(1, literalValue(regularExpression));
			ResultSet rs = ps.executeQuery();

			while (rs.next())
			{

				int id = rs.getInt("id");
				String value = rs.getString("value");

				mappings.put(id, value);

			}
			rs.close();
			stmt.close();
			c.close();
		} catch (Exception e)
		{
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			close();
			return null;
		}
		System.out.println("Operation done successfully");
		return mappings;
	}

	/**
	 * Closing the connection also closes its statement and result set.
	 */
	private static void close()
	{
		try
		{
			if (c != null)
				c.close();
		} catch (Exception e)
		{
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Removes one matching pair of outer single or double quotes and turns each doubled quote
	 * inside into one, e.g. 'it''s' becomes it's; null, strings under two characters and unquoted
	 * strings come back unchanged.
	 */
	private static String literalValue(String s)
	{
		if (s != null && s.length() >= 2)
		{
			char q = s.charAt(0);
			if ((q == '\'' || q == '"') && s.charAt(s.length() - 1) == q)
			{
				String quote = String.valueOf(q);
				return s.substring(1, s.length() - 1).replace(quote + quote, quote);
			}
		}
		return s;
	}

	public static void main(String[] args)
	{

		// Nineteen ids, 86642 to 86661 without 86650, looked up in table dic_1; the printed number
		// is getValues' status.
		TreeSet<ZalvirioID> ids = new TreeSet<ZalvirioID>();

		ids.add(new ZalvirioID(86642L, 0, 0));
		ids.add(new ZalvirioID(86643L, 0, 0));
		ids.add(new ZalvirioID(86644L, 0, 0));
		ids.add(new ZalvirioID(86645L, 0, 0));
		ids.add(new ZalvirioID(86646L, 0, 0));
		ids.add(new ZalvirioID(86647L, 0, 0));
		ids.add(new ZalvirioID(86648L, 0, 0));
		ids.add(new ZalvirioID(86649L, 0, 0));
		ids.add(new ZalvirioID(86651L, 0, 0));
		ids.add(new ZalvirioID(86652L, 0, 0));
		ids.add(new ZalvirioID(86653L, 0, 0));
		ids.add(new ZalvirioID(86654L, 0, 0));
		ids.add(new ZalvirioID(86655L, 0, 0));
		ids.add(new ZalvirioID(86656L, 0, 0));
		ids.add(new ZalvirioID(86657L, 0, 0));
		ids.add(new ZalvirioID(86658L, 0, 0));
		ids.add(new ZalvirioID(86659L, 0, 0));
		ids.add(new ZalvirioID(86660L, 0, 0));
		ids.add(new ZalvirioID(86661L, 0, 0));

		System.out.println(getValues(1, ids));

		String chaine = "<http://yago-knowledge.org/resource/Isidore-No%C3%ABl_Belleau>";

		// String.matches needs the whole string to match, which the trailing (.*) allows, so both
		// checks print true.
		System.out.println(chaine.matches("<http://yago-knowledge.org/resource/Isidore(.*)"));
		System.out.println(chaine.matches("<http(.*)"));

	}
}

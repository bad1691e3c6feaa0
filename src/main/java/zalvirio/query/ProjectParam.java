/*
 * A projected query term's one-character kind and its text.
 */
package zalvirio.query;

public interface ProjectParam
{
	public char getType();

	public String getValue();
}

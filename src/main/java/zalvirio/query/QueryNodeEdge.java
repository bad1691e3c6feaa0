/*
 * Holds one arm of a star query: an int edge label and the label of the node it reaches. It is
 * Serializable with a fixed serialVersionUID. equals compares both labels by value and treats two
 * null node labels as equal.
 */
package zalvirio.query;

import java.io.Serializable;

public class QueryNodeEdge implements Serializable

{
	private static final long serialVersionUID = 1L;
	private int edgeLabel;
	private String nodeLabel;

	public QueryNodeEdge()
	{
		super();
	}

	public QueryNodeEdge(int edge, String node)
	{
		super();
		this.edgeLabel = edge;
		this.nodeLabel = node;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		final QueryNodeEdge other = (QueryNodeEdge) obj;

		// A zero edge label equals only another zero, the same result the plain comparison below
		// gives.
		if (this.edgeLabel == 0)
		{
			if (other.edgeLabel != 0)
			{
				return false;
			}

		} else if (this.edgeLabel != other.edgeLabel)
		{
			return false;
		}

		if (this.nodeLabel == null)
		{
			if (other.nodeLabel != null)
			{
				return false;
			}
		} else if (!nodeLabel.equals(other.nodeLabel))
		{
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		return "NodeEdge [" + " edgeLabel=" + edgeLabel + ", nodeLabel=" + nodeLabel + "]";
	}

	public int getEdgeLabel()
	{
		return edgeLabel;
	}

	public String getNodeLabel()
	{
		return nodeLabel;
	}

	public void setEdgeLabel(int edgeLabel)
	{
		this.edgeLabel = edgeLabel;
	}

	public void setNodeLabel(String nodeLabel)
	{
		this.nodeLabel = nodeLabel;
	}
}

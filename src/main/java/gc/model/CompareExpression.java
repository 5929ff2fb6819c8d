/*
 * Represents a comparison between two named values, held as Environment content ids, optionally
 * tied to a left and a right graph node. The node setters record each node in a set that contains
 * searches. Nodes left at -1 count as absent in extractSide and getNeededVars.
 */
package gc.model;

import java.util.HashSet;
import java.util.Set;

import rt.model.Environment;
import rt.model.IGraph;

public class CompareExpression extends Expression {
	int  valueLeft;
	/**
	 * -1 means no node has been set.
	 */
	int nodeLeft = -1;
	int valueRight;
	int nodeRight = -1;
	private HashSet<Integer> m_nodes = new HashSet<Integer>();


	public CompareExpression() {
		super();
	}

	public CompareExpression(String left, String right) {
		super();
valueLeft = Environment.content(left);
valueRight = Environment.content(right);
	}

	@Override
	public StringBuffer toStringBuffer(StringBuffer buffer, IGraph g) {
		buffer.append(" cp "+name+" ");
		buffer.append(Environment.getValue(valueLeft));
		buffer.append('=');
		buffer.append(Environment.getValue(valueRight));
		return buffer;
	}

	@Override
	public boolean contains(int node, RuleGraph graph) {
		// node is compared with the content of each stored node, not with the node id itself.
		for (Integer n : m_nodes) {
			if (graph.getContent(n) == node) {
				return true;
			}
		}
		return false;
	}

	public Set<Integer> getNodes() {
		return m_nodes;
	}
	public final void setNodeLeft(int nodeLeft) {
		m_nodes.add(nodeLeft);
		this.nodeLeft = nodeLeft;
	}

	public final void setNodeRight(int nodeRight) {
		m_nodes.add(nodeRight);
		this.nodeRight = nodeRight;
	}
	public final Integer getNodeLeft() {
		return nodeLeft;
	}

	public final Integer getNodeRight() {
		return nodeRight;
	}

	public final int getValueLeft() {
		return valueLeft;
	}

	public final int getValueRight() {
		return valueRight;
	}

	@Override
	public Expression extractSide(int left, RuleGraph graph) {
		// Returns the whole comparison, not a part of it, when the node on either side has the
		// wanted side bits.
		if (nodeLeft != -1 && ((graph.getType(nodeLeft) & IGraph.SIDE_MASK) == left)) {
			return this;
		}
		if (nodeRight != -1 && ((graph.getType(nodeRight) & IGraph.SIDE_MASK) == left)) {
			return this;
		}

		return null;

	}

	public boolean containsExpression(Expression e) {
		return false;
	}

	@Override
	public Set<Integer> getNeededVars() {
		HashSet<Integer> res = new HashSet<Integer>();
		if (nodeLeft != -1) {
			res.add(nodeLeft);
		}
		if (nodeRight != -1) {
			res.add(nodeRight);
		}
		return res;

	}

}

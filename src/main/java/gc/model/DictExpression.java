package gc.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import rt.algorithm.GraphConverter;
import rt.model.Environment;
import rt.model.IGraph;

/**
 * Keeps its nodes in insertion order, duplicates included.
 */
public class DictExpression extends ContentExpression {

	/**
	 * This list hides the inherited HashSet. addNode, getNodes, contains and extractSide here all
	 * use the list.
	 */
	private ArrayList<Integer> m_nodes = new ArrayList<Integer>();
	/**
	 * Holds an Environment.content id and hides Expression.name, so toStringBuffer prints this id.
	 */
	int name;

	public DictExpression() {

	}

	public DictExpression(String name) {
		this.name = Environment.content(name);
	}

	public void addNode(int n) {
		m_nodes.add(n);
	}

	public StringBuffer toStringBuffer(StringBuffer buffer, IGraph g) {
		buffer.append(" ce"+name);
		buffer.append("(");
		for (int i = 0; i < m_expressions.size(); i++) {
			m_expressions.get(i).toStringBuffer(buffer, g);
			if (i < m_expressions.size() - 1) {
				switch (type) {
				case AND:
					buffer.append(" & ");
					break;
				case OR:
					buffer.append(" | ");
					break;
				default:
				}
			}
		}
		buffer.append(GraphConverter.str(g, this));
		buffer.append(")");

		return buffer;
	}

	public Collection<Integer> getNodes() {
		return m_nodes;
	}

	public ArrayList<Integer> getNodeList() {
		return m_nodes;
	}

	/**
	 * Overloads the inherited merge rather than overriding it. A call through a
	 * ContentExpression-typed argument goes to the parent version.
	 */
	public void merge(DictExpression expr) {
		m_nodes.addAll(expr.m_nodes);

	}

	@Override
	public boolean contains(int node, RuleGraph graph) {
		for (Integer n : m_nodes) {
			if (graph.getContent(n) == node) {
				return true;
			}
		}
		for (Expression e : m_expressions) {
			if (e.contains(node, graph)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads this list, not the hidden set: when any node lies on the side, the whole lookup is
	 * kept, since its path cannot be split. Otherwise null.
	 */
	@Override
	public Expression extractSide(int left, RuleGraph graph) {
		for (Integer n : m_nodes) {
			if ((graph.getType(n)&IGraph.SIDE_MASK)==left) {
				return this;
			}
		}
		return null;
	}

	public int getName() {
		return name;
	}

	public void setName(int name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see gc.model.ContentExpression#getNeededVars()
	 */
	public Set<Integer> getNeededVars() {
		// Only the first node counts. An empty list throws IndexOutOfBoundsException.
		HashSet<Integer> res = new HashSet<Integer>();
		res.add(m_nodes.get(0));
		return res;
	}


}

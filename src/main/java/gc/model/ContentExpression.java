/*
 * Groups graph nodes with child expressions, joined by AND or OR according to the inherited type.
 * contains and extractSide recurse into the children, so one call searches or splits a whole tree
 * of expressions by side.
 */
package gc.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import rt.algorithm.GraphConverter;
import rt.model.IGraph;

public class ContentExpression extends Expression {

	private HashSet<Integer> m_nodes = new HashSet<Integer>();
	public ArrayList<Expression> m_expressions = new ArrayList<Expression>();

	public ContentExpression() {

	}

	/**
	 * Keeps the given set and list themselves, so the caller and this expression share them.
	 */
	public ContentExpression(HashSet<Integer> nodes,
			ArrayList<Expression> expressions) {
		m_nodes = nodes;
		m_expressions = expressions;
	}

	public void addNode(int n) {
		m_nodes.add(n);
	}

	@Override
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

	/**
	 * Only the node sets are united; the other expression's children are not taken over.
	 */
	public void merge(ContentExpression expr) {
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

	@Override
	public Expression extractSide(int left, RuleGraph graph) {
		ArrayList<Expression> expressions = new ArrayList<Expression>();
		for (Expression e : m_expressions) {
			Expression ee = e.extractSide(left, graph);
			if (ee != null) {
				expressions.add(ee);
			}
		}
		if (m_nodes.isEmpty() && expressions.isEmpty()) {
			return null;
		}
		HashSet<Integer> res = new HashSet<Integer>();
		// If any own node lies on the asked side, all own nodes are kept, including those on the
		// other side; e.g. nodes {3,7} with only 3 on that side still yield {3,7}.
		for (Integer n : m_nodes) {
			if ((graph.getType(n)&IGraph.SIDE_MASK)==left) {
				res.addAll(m_nodes);
				break;
			}
		}
		// Null when neither the own nodes nor any child fit the side.
		if (res.isEmpty() && expressions.isEmpty()) {
			return null;
		}

		return new ContentExpression(res, expressions);
	}

	public boolean containsExpression(Expression e) {
		return m_expressions.contains(e);
	}

	@Override
	public Set<Integer> getNeededVars() {
		return null;
	}

}

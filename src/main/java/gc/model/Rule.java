package gc.model;

/**
 * A rule holds one RuleGraph with its left- and right-side nodes together, the left and the right
 * expression over that graph, and the id that pairs its two final states.
 */
public class Rule {

	private final RuleGraph m_graph = new RuleGraph();
	private Expression m_left;
	private Expression m_right;
	private int m_id;

	public RuleGraph getGraph() {
		return m_graph;
	}

	public Expression getLeft() {
		return m_left;
	}

	public void setLeft(Expression left) {
		m_left = left;
	}

	public Expression getRight() {
		return m_right;
	}

	public void setRight(Expression right) {
		m_right = right;
	}

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}
}

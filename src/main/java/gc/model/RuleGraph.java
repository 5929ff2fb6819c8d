/*
 * Stores a directed graph in growable per-node arrays: each node has a content value, a type, and
 * outgoing and incoming adjacency rows whose element 0 holds the entry count. Nodes are numbered
 * from 0 in creation order, and createEdge appends to both the source's outgoing row and the
 * target's incoming row, so the two views stay in step. Content values are resolved through
 * Environment, where a value starting with "?" marks a variable node.
 */
package gc.model;

import rt.model.Environment;
import rt.model.IGraph;
import rt.model.IntIterator;

public class RuleGraph implements IGraph {

	private int size;
	/**
	 * Per-node adjacency rows, null until the node's first edge; entries sit at indices 1 to
	 * count.
	 */
	private int[][] m_out;
	private int[][] m_in;

	private int[] m_content;
	private int[] m_type;
	
	
	
	
	
	public RuleGraph() {
		this(10);
	}

	public RuleGraph(int initialCapacity) {
		m_out = new int[initialCapacity][];
		m_in = new int[initialCapacity][];

		m_content = new int[initialCapacity];
		m_type = new int[initialCapacity];
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > m_content.length) {
			final int[][] old_o = m_out;
			final int[][] old_i = m_in;

			final int[] old_c = m_content;
			final int[] old_t = m_type;

			final int oldCapacity = m_content.length;
			// Grows by half plus one, e.g. 10 to 16; the outer arrays get new slots, while the
			// existing rows are carried over by reference.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}

			m_out = new int[newCapacity][];
			System.arraycopy(old_o, 0, m_out, 0, old_o.length);
			
			m_in = new int[newCapacity][];
			System.arraycopy(old_i, 0, m_in, 0, old_i.length);

			m_content = new int[newCapacity];
			System.arraycopy(old_c, 0, m_content, 0, old_c.length);

			m_type = new int[newCapacity];
			System.arraycopy(old_t, 0, m_type, 0, old_t.length);
		}
	}

	@Override
	public final int size() {
		return size;
	}

	@Override
	public final boolean isEmpty() {
		return size == 0;
	}

	@Override
	public final int createNode() {
		ensureCapacity(++size);
		return size - 1;
	}
	
	/**
	 * Create new node with the given type
	 */
	@Override
	public final int createNode(int type) {
		ensureCapacity(++size);
		setType(size - 1, type);
		return size - 1;

	}

	@Override
	public final void createEdge(int from, int to) {
		// The row may be replaced by a larger copy, so it is stored back before the new entry is
		// written at index count+1.
		m_out[from] = ensureCapacity(m_out[from]);
		final int[] from_i  = m_out[from];
		from_i[from_i[0]+1] = to;
		from_i[0]++;

		
		m_in[to] = ensureCapacity(m_in[to]);
		final int[] to_i = m_in[to];
		to_i[to_i[0]+1] = from;
		to_i[0]++;
	}
	

	// Element 0 holds the number of entries that follow
	private int[] ensureCapacity(int[] set) {
		// A fresh row has count 0 and room for four entries.
		if (set == null) {
			return new int[5];
		} else if ((set[0]+2) > set.length) {

			// Reached only when no slot is left after the count: e.g. count 4 in length 5 gives 6
			// > 5, so the new length is 4*3/2+2 = 8, and only the count and its entries are
			// copied.
			final int[] oldSet = set;

			final int oldCapacity = set[0];
			int newCapacity = (oldCapacity * 3) / 2 + 2;
			if (newCapacity < set[0]+2) {
				newCapacity = set[0]+2;
			}

			set = new int[newCapacity];
			System.arraycopy(oldSet, 0, set, 0, oldSet[0]+1);
			return set;
		} else {
			return set;
		}
	}

	@Override
	public int getType(int node) {
		return m_type[node];
	}

	@Override
	public void setType(int node, int type) {
		m_type[node] = type;
	}

	public void trimToSize() {
		if (size < m_out.length) {
			final int[][] old_o = m_out;
			final int[][] old_i = m_in;

			final int[] old_c = m_content;
			final int[] old_t = m_type;

			m_out = new int[size][];
			System.arraycopy(old_o, 0, m_out, 0, size);
			// Each outgoing row is cut to count+1, so no spare slots remain.
			for (int i=0; i<size; i++) {
				if (m_out[i] != null) {
					final int[] old = m_out[i];
					m_out[i] = new int[old[0]+1];
					System.arraycopy(old, 0, m_out[i], 0, old[0]+1);
				}
			}

			m_content = new int[size];
			System.arraycopy(old_c, 0, m_content, 0, size);

			m_type = new int[size];
			System.arraycopy(old_t, 0, m_type, 0, size);
			
			if (m_in != null) {
				m_in = new int[size][];
				System.arraycopy(old_i, 0, m_in, 0, size);
			}

		}
	}

	@Override
	public final void setContent(int n, int content) {
		m_content[n] = content;
	}

	@Override
	public final int[] getOut(int node) {
		return m_out[node];
	}

	@Override
	public int[] getIn(int node) {
		return m_in[node];
	}

	

	@Override
	public final int getContent(int node) {
		return m_content[node];
	}

	@Override
	public void buildIn() {
	}

	@Override
	public IntIterator getIterator() {
		return new IntIteratorG(size);
	}

	public final boolean isVariable(int node) {
		// Looks up the content's string value and treats a leading "?" as a variable; a missing
		// value counts as not a variable.
		return Environment.getValue(getContent(node)) != null && Environment.getValue(getContent(node)).startsWith("?");
	}

	public final String getValue(int node) {
		return Environment.getValue(getContent(node));
	}

	/**
	 * Yields node ids 0 to size-1 for the size given at creation; nodes added later are not
	 * visited.
	 */
	public static class IntIteratorG implements IntIterator {

		int size = 0;
		int next = 0;

		public IntIteratorG(int size) {
			this.size = size;
		}

		@Override
		public final boolean hasNext() {
			return next < size;
		}

		@Override
		public final int next() {
			return next++;
		}
	}
	
	@Override
	public boolean hasInEdges() {
		return (m_in != null);
	}

	@Override
	public int getOut(int node, int i) {
		// Index i is zero-based over the entries, so slot 0, which holds the count, is skipped.
		return m_out[node][i+1];
	}

	@Override
	public int getOutCount(int node) {
		return m_out[node][0];
	}

	@Override
	public int getIn(int node, int i) {
		return 0;
	}

	@Override
	public int getInCount(int node) {
		return 0;
	}
}

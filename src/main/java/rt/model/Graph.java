/*
 * Stores a directed graph as parallel arrays indexed by node number: each node has an out-list of
 * edge targets, a content value and a type value, and in-lists exist only after buildIn. Nodes are
 * numbered 0 to size-1 in creation order; createNode grows the arrays and createEdge appends to
 * the source's out-list. Every edge list keeps its entry count in slot 0 and its targets in slots
 * 1 to count, and all readers rely on that layout. buildIn must run after the edges are made and
 * before getIn or getInCount is used; hasInEdges reports whether it has run.
 */
package rt.model;

public class Graph implements IGraph {

	public Graph() {
		this(10);
	}

	public Graph(int capacity) {
		m_out = new int[capacity][];
		m_content = new int[capacity];
		m_type = new int[capacity];
	}

	/**
	 * Grows all three node arrays together so they stay the same length, by 1.5 times plus one;
	 * for example, 10 slots become 16 when the eleventh node is created.
	 */
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > m_content.length) {
			int[][] oout = m_out;
			int[] ocont = m_content;
			int[] otype = m_type;
			int newCapacity = (m_content.length * 3) / 2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			m_out = new int[newCapacity][]; // Edge target
			System.arraycopy(oout, 0, m_out, 0, oout.length);
			m_content = new int[newCapacity]; // Texts
			System.arraycopy(ocont, 0, m_content, 0, ocont.length);
			m_type = new int[newCapacity]; // Types
			System.arraycopy(otype, 0, m_type, 0, otype.length);
		}
	}

	public final int size() {
		return size;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Size is raised before the capacity check, so there is always a slot for the new node, whose
	 * number is the old size.
	 */
	public final int createNode() {
		ensureCapacity(++size);
		return size - 1;
	}

	public final int createNode(int type) {
		ensureCapacity(++size);
		setType(size - 1, type);
		return size - 1;
	}

	public final void createEdge(int source, int target) {
		m_out[source] = ensureCapacity(m_out[source]);
		int out[] = m_out[source];
		out[0]++;
		out[out[0]] = target;
	}

	/**
	 * Returns a list with room for one more target. A new list of length 5 holds 4 targets; once
	 * count+2 exceeds the length (count 4 in length 5), it is replaced by one of length 4*3/2+2 =
	 * 8 holding the copied count and targets. Callers must store the returned array back.
	 */
	private int[] ensureCapacity(int out[]) {
		if (out == null)
			return new int[5];
		if ((out[0] + 2) > out.length) {
			int[] oout = out;
			int newCapacity = (oout[0] * 3) / 2 + 2;
			if (newCapacity < (out[0] + 2))
				newCapacity = (out[0] + 2);
			out = new int[newCapacity];
			System.arraycopy(oout, 0, out, 0, oout[0] + 1);
			return out;
		}
		return out;
	}

	public int getType(int entry) {
		return m_type[entry];
	}

	public void setType(int entry, int type) {
		m_type[entry] = type;
	}

	/**
	 * Cuts the node arrays down to size and each out-list to count+1 slots, so any later edge
	 * makes the list grow again.
	 */
	public void trimToSize() {
		if (size < m_out.length) {
			int[][] oout = m_out;
			int[][] oin = m_in;
			int[] ocont = m_content;
			int[] otype = m_type;
			m_out = new int[size][];
			System.arraycopy(oout, 0, m_out, 0, size);
			for (int i = 0; i < size; i++) {
				if (m_out[i] != null) {
					int[] out = m_out[i];
					m_out[i] = new int[out[0] + 1];
					System.arraycopy(out, 0, m_out[i], 0, out[0] + 1);
				}
			}
			m_content = new int[size];
			System.arraycopy(ocont, 0, m_content, 0, size);
			m_type = new int[size];
			System.arraycopy(otype, 0, m_type, 0, size);
			if (m_in != null) {
				m_in = new int[size][];
				System.arraycopy(oin, 0, m_in, 0, oin.length);
			}
		}
	}

	public final void setContent(int entry, int idx) {
		m_content[entry] = idx;
	}

	public final int[] getOut(int entry) {
		return m_out[entry];
	}

	public final int[] getIn(int entry) {
		return m_in[entry];
	}

	public final int getContent(int entry) {
		return m_content[entry];
	}

	/**
	 * Rebuilds every in-list from scratch: for each edge i to t, i is appended to t's list, so
	 * in-lists follow source order.
	 */
	public void buildIn() {
		m_in = new int[size][];
		for (int i = 0; i < size; i++) {
			if (m_out[i] != null) {
				for (int j = 1; j <= m_out[i][0]; j++) {
					m_in[m_out[i][j]] = ensureCapacity(m_in[m_out[i][j]]);
					int in[] = m_in[m_out[i][j]];
					in[0]++;
					in[in[0]] = i;
				}
			}
		}
	}

	/**
	 * The type is compared with IGraph.MASK applied, so bits outside the mask are ignored.
	 */
	public int countNodes(int type) {
		int count = 0;
		for (int i = 0; i < size; i++) {
			if ((m_type[i] & IGraph.MASK) == type) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Appends g's nodes after this graph's nodes and shifts each edge target by the old size. The
	 * out-lists are taken from g by reference, so g's arrays also see the shift.
	 */
	public void add(Graph g) {
		ensureCapacity(size + g.size + 1);
		for (int i = size, j = 0; j < g.size; j++, i++) {
			m_out[i] = g.m_out[j];
			if (m_out[i] != null) {
				for (int k = 1; k <= m_out[i][0]; k++) {
					m_out[i][k] += size;
				}
			}
			m_content[i] = g.m_content[j];
			m_type[i] = g.m_type[j];
		}
		size += g.size;
	}
	
	public IntIterator getIterator() {
		return new IntIteratorG(size);
	}

	public final String getValue(int entry) {
		return Environment.getValue(getContent(entry));
	}
	
	@Override
	public final boolean hasInEdges() {
		return m_in != null;
	}
	
	@Override
	public final int getOutCount(int node) {
		if(m_out[node] == null)
			return 0;
		return m_out[node][0];
	}

	@Override
	public final int getOut(int node, int number) {
		return m_out[node][number + 1]; 
	}
	
	@Override
	public int getInCount(int node) {
		if(m_in[node] == null)
			return 0;
		return m_in[node][0];
	}

	@Override
	public int getIn(int node, int number) {
		return m_in[node][number + 1];
	}
	
	/**
	 * Only the counts are reset; arrays, content, type and in-lists are kept, and later createNode
	 * calls reuse them.
	 */
	public void clear() {
		for (int i = 0; i < size; i++) {
			if(m_out[i] != null)
				m_out[i][0] = 0;
		}
		size = 0;
	}

	private int size = 0;
	private int[][] m_out;
	private int[][] m_in;
	private int[] m_content;
	private int[] m_type;
	
	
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
}

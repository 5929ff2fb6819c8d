/*
 * Holds one partition of a GraphD in the same array layout as Graph, but every public node number
 * is global: the part's base index is added when ids are handed out and subtracted on each access.
 * setIndex, which GraphD.register calls, must run before nodes are created, because createNode
 * returns ids that include the base. GraphD reads and writes m_out and m_in directly and relies on
 * the count-in-slot-0 layout.
 */
package rt.model;

public final class GraphP implements IGraph {

	public GraphP(int capacity) {
		m_out = new int[capacity][];
		m_content = new int[capacity];
		m_type = new int[capacity];
	}

	public final int size() {
		return size;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns the global id; for example, base 100 with size 3 after the increment gives 102.
	 */
	public final int createNode() {
		ensureCapacity(++size);
		return index + size - 1;
	}

	public final int createNode(int type) {
		ensureCapacity(++size);
		setType(index + size - 1, type);
		return index + size - 1;
	}

	public final void createEdge(int source, int target) {
		int pos = source - index;
		m_out[pos] = ensureCapacity(m_out[pos]);
		int out[] = m_out[pos];
		out[0]++;
		out[out[0]] = target;
	}

	/**
	 * Uses the same growth rule as Graph: a new list holds 4 targets, and a full list of count c
	 * grows to c*3/2+2 slots.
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

	public final int getType(int entry) {
		return m_type[entry - this.index];
	}

	public final void setType(int entry, int type) {
		m_type[entry - this.index] = type;
	}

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
		m_content[entry - this.index] = idx;
	}

	public final int[] getOut(int entry) {
		return m_out[entry - this.index];
	}

	public final int[] getIn(int entry) {
		return m_in[entry - this.index];
	}

	public final int getContent(int entry) {
		return m_content[entry - this.index];
	}

	/**
	 * Targets become local slots by subtracting this part's base, so every target must lie in this
	 * part; GraphD.buildIn handles edges across parts. Sources are stored as global ids.
	 */
	public void buildIn() {
		m_in = new int[size][];
		for (int i = 0; i < size; i++) {
			if (m_out[i] != null) {
				for (int j = 1; j <= m_out[i][0]; j++) {
					m_in[m_out[i][j] - this.index] = ensureCapacity(m_in[m_out[i][j] - this.index]);
					int in[] = m_in[m_out[i][j] - this.index];
					in[0]++;
					in[in[0]] = index + i;
				}
			}
		}
	}

	/**
	 * Counts over local slots 0 to size-1, with the type masked as in Graph.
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

	private int size;

	int index;

	/**
	 * Number of allocated slots, which can exceed size.
	 */
	public int capacity() {
		return m_content.length;
	}

	/**
	 * Grows by 1.5 times plus one and keeps the three arrays the same length.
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
	
	protected int[][] m_out;
	protected int[][] m_in;
	protected int[] m_content;
	protected int[] m_type;


	public final void setIndex(int index) {
		this.index = index;
	}
	
	@Override
	public IntIterator getIterator() {
		return null;
	}

	@Override
	public boolean hasInEdges() {
		return m_in != null;
	}

	@Override
	public int getOut(int node, int number) {
		return 0;
	}

	@Override
	public int getOutCount(int node) {
		return 0;
	}

	@Override
	public int getInCount(int node) {
		return 0;
	}

	@Override
	public int getIn(int node, int number) {
		return 0;
	}
}

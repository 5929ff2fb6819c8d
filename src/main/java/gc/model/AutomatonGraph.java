/*
 * Stores a growable directed graph of automaton states as parallel arrays indexed by node id,
 * where each node carries a content id, a type, an operation byte, an inc node and a graph id.
 * createNode and createRoot hand out ids 0, 1, 2 and so on, and they grow every node array
 * together. createEdge appends to a per-node row whose slot 0 holds the edge count. Reverse edges
 * exist only after buildIn derives them from the out rows, so it belongs after all nodes and edges
 * are added. Roots and final states are kept in two separate lists.
 */
package gc.model;

import java.util.ArrayList;

import rt.model.Environment;
import rt.model.IGraph;
import rt.model.IntIterator;

public class AutomatonGraph implements IGraph{


	/**
	 * Yields node ids 0 to size-1 in order; size is fixed when the iterator is made, so nodes
	 * created later are not visited.
	 */
	public static class IntIteratorG implements IntIterator {

		int size=0;
		int next=0;

		public IntIteratorG (int size) {
			this.size = size;
		}

		public final boolean hasNext() {
			return next < size;
		}

		public final int next() {
			return (next++);
		}
	}

/**
 * Prefix that isVariable looks for in a node's content string.
 */
public static final String QUESTIONMARK = "?";
/**
 * Operation codes stored per node in m_operation; createRoot sets BIND_ROOT, and InstanceGraph
 * skips BIND_ROOT_DICT states when it looks a variable up by name.
 */
public static final byte BIND_ROOT = 0;
public static final byte BIND_IN = 1;
public static final byte BIND_OUT = 2;
public static final byte OR_START = 3;
public static final byte OR_END = 4;
public static final byte FINAL = 5;
public static final byte EXIST_START = 6;
public static final byte EXIST_END = 7;
public static final byte NOT_EXIST_START = 8;
public static final byte NOT_EXIST_END = 9;
public static final byte BIND_OUT_RS = 10;
public static final byte BIND_IN_RS = 11;
public static final byte BIND_ROOT_DICT = 12;
public static final byte FETCH_FOR_COMPARE = 13;
public static final byte DO_COMPARE = 14;

private int size;
/**
 * Per node, an edge row, or null until the first edge: slot 0 holds the count n and slots 1..n the
 * targets in insertion order.
 */
private int[][] m_out;
/**
 * Reverse rows in the same layout, null until buildIn runs.
 */
private int[][] m_in;
private int[] m_content;
private int[] m_type;
private byte[] m_operation;

private int[] m_inc;

/**
 * Per-node graph id; InstanceGraph passes it to GraphStore.getGraph to resolve the content of a
 * bound node.
 */
private int[] m_graph;


ArrayList<Integer> m_roots = new ArrayList<Integer>();
ArrayList<Integer> m_final = new ArrayList<Integer>();

public AutomatonGraph() {
	this(10);
}

	public AutomatonGraph(int capacity) {
		m_out = new int[capacity][];
		m_content = new int[capacity];
		m_type = new int[capacity];
		m_graph = new int[capacity];
		m_operation = new byte[capacity];
		m_inc = new int[capacity];
	}

	/**
	 * Grows every node array to 1.5 times its length plus one, or to minCapacity if that is
	 * larger, e.g. 10 slots become 16; m_in is not resized here.
	 */
	private final void ensureCapacity(int minCapacity) {
		if (minCapacity > m_content.length) {
			int[][] oout = m_out;
			int[] ocont = m_content;
			int[] otype = m_type;
			int[] oinc = m_inc;
			int[] ograph = m_graph;
			byte[] ooperation = m_operation;
			int newCapacity = (m_content.length * 3)/2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			m_out = new int[newCapacity][];
			System.arraycopy(oout, 0, m_out, 0, oout.length);
			m_content = new int[newCapacity];
			System.arraycopy(ocont, 0, m_content, 0, ocont.length);
			m_type = new int[newCapacity];
			System.arraycopy(otype, 0, m_type, 0, otype.length);
			m_operation = new byte[newCapacity];
			System.arraycopy(ooperation, 0, m_operation, 0, ooperation.length);
			m_inc = new int[newCapacity];
			System.arraycopy(oinc, 0, m_inc, 0, oinc.length);
			m_graph = new int[newCapacity];
			System.arraycopy(ograph, 0, m_graph, 0, ograph.length);
		}
	}

	public final int size() {
		return size;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	public final int createNode() {
		// Pre-increments so the capacity covers the new count before the new id, size-1, is
		// returned.
		ensureCapacity(++size);
		return size - 1;
	}

	public final int createNode(int type) {
		ensureCapacity(++size);
		setType(size-1,type);
		return size - 1;
	}

	/**
	 * Appends without checking the target or duplicates, so two calls with the same pair give two
	 * edges.
	 */
	public final void createEdge(int node, int target) {
		m_out[node] = ensureCapacity(m_out[node]);
		m_out[node][m_out[node][0] + 1] = target;
		m_out[node][0]++;
	}

	/**
	 * Grows an edge row when the next append would not fit: a null row becomes 5 slots (count 0,
	 * room for 4), and a row of length 5 with count 4 becomes 4*3/2+2 = 8 slots, copying the count
	 * and its 4 targets.
	 */
	private final int[] ensureCapacity(int[] array) {
		if (array == null) {
			return new int[5];
		} else if (array[0] + 2 > array.length) {
			int[] temp = array;
			int newCapacity = (array[0] * 3)/2 + 2;
			if (newCapacity < array[0] + 2)
				newCapacity = array[0] + 2;
			array = new int[newCapacity];
			System.arraycopy(temp, 0, array, 0, temp[0] + 1);
		}
		return array;
	}

	public final int getType(int node) {
		return m_type[node];
	}

	public final void setType(int node, int type) {
		m_type[node] = type;
	}

	/**
	 * Cuts every node array to size, and each out row to count+1, so ensureCapacity finds them of
	 * one length. An m_in built before later nodes were created is shorter and is copied whole.
	 */
	public void trimToSize() {
		// When the arrays are exactly full the block is skipped, so edge rows then keep their
		// spare slots.
		if (size < m_out.length) {
			int[][] oout = m_out;
			int[][] oin = m_in;
			int[] ocont = m_content;
			int[] otype = m_type;
			byte[] ooperation = m_operation;
			int[] oinc = m_inc;
			int[] ograph = m_graph;
			m_out = new int[size][];
			System.arraycopy(oout, 0, m_out, 0, size);
			for(int i = 0; i < size; i++) {
				if (m_out[i] != null) {
					int[] array = m_out[i];
					m_out[i] = new int[array[0] + 1];
					System.arraycopy(array, 0, m_out[i], 0, array[0] + 1);
				}
			}
			m_content = new int[size];
			System.arraycopy(ocont, 0, m_content, 0, size);
			m_type = new int[size];
			System.arraycopy(otype, 0, m_type, 0, size);
			m_operation = new byte[size];
			System.arraycopy(ooperation, 0, m_operation, 0, size);
			m_inc = new int[size];
			System.arraycopy(oinc, 0, m_inc, 0, size);
			m_graph = new int[size];
			System.arraycopy(ograph, 0, m_graph, 0, size);
			if(m_in != null){
				m_in = new int[size][];
				System.arraycopy(oin, 0, m_in, 0, oin.length);
			}
		}
	}

	public final void setContent(int node, int content) {
		m_content[node] = content;
	}

	public final int[] getOut(int node) {
		return m_out[node];
	}

	public final int[] getIn(int node) {
		return m_in[node];
	}

	public final int getContent(int node) {
		return m_content[node];
	}

	public final ArrayList<Integer> getRoots() {
		return m_roots;
	}

	public void setRoots(ArrayList<Integer> roots) {
		m_roots = roots;
	}

	public final byte getOperation(int node) {
		return m_operation[node];
	}

	public final void setOperation(int node, byte operation) {
		m_operation[node] = operation;
	}

	public final void setInc(int node, int i) {
		m_inc[node] = i;
	}

	public int getInc(int node) {
		return m_inc[node];
	}

	public final void setGraph(int node, int graph) {
		m_graph[node] = graph;
	}

	public int getGraph(int node) {
		return m_graph[node];
	}

	/**
	 * True when the content's string in Environment starts with '?'; content with no string is not
	 * a variable.
	 */
	public final boolean isVariable(int node) {
		return (Environment.getValue(getContent(node)) != null
				&& Environment.getValue(getContent(node)).startsWith(QUESTIONMARK));
	}

	/**
	 * Rebuilds all reverse rows from scratch: for each edge i→t, i is appended to t's row.
	 * Parallel edges give repeated entries, and each row lists its sources in ascending order.
	 * Only nodes below the current size get a row slot.
	 */
	public void buildIn() {
		m_in = new int[size][];
		for(int i = 0; i < size; i++) {
			if (m_out[i] != null) {
				for(int j = 1; j <= m_out[i][0]; j++) {
					m_in[m_out[i][j]] = ensureCapacity(m_in[m_out[i][j]]);
					m_in[m_out[i][j]][0]++;
					m_in[m_out[i][j]][m_in[m_out[i][j]][0]] = i;
				}
			}
		}
	}

	public final ArrayList<Integer> getFinalStates() {
		return m_final;
	}

	public final void addFinalState(int node) {
		m_final.add(node);
	}

	@Override
	public IntIterator getIterator() {
		return new IntIteratorG(size);
	}

	/**
	 * A root always has operation BIND_ROOT and is appended to the list that getRoots returns. Its
	 * inc points to itself, so the builder reads the root's own node for it.
	 */
	public final int createRoot(int nodeContent, int type) {
		int r = createNode();
		setContent(r,nodeContent);
		setType(r,type);
		setOperation(r,BIND_ROOT);
		setInc(r,r);
		m_roots.add(r);
		return r;
	}

	@Override
	public boolean hasInEdges() {
		return (m_in != null);
	}

	/**
	 * child is zero-based; the +1 skips the count in slot 0.
	 */
	@Override
	public int getOut(int node, int child) {
		return m_out[node][child+1];
	}

	/**
	 * Reads slot 0 of the row, so the node must already have an edge, since only createEdge
	 * allocates rows.
	 */
	@Override
	public int getOutCount(int node) {
		return m_out[node][0];
	}

	@Override
	public int getIn(int node, int child) {
		return 0;
	}

	@Override
	public int getInCount(int node) {
		return 0;
	}

}

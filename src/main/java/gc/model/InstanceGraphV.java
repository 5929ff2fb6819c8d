/*
 * Stores a forest of instance nodes in parallel int arrays indexed by node id, where each node
 * records a state, a target value and its predecessor, so each node is the tip of a chain toward a
 * root. createNode(s, t, i) reuses ids from a free stack before growing the arrays, and giveBack
 * pushes a chain tip, plus any predecessors left with no other successor, onto that stack. Lookups
 * such as getValueOfVar and getNodeForState walk the predecessor links toward the root, matching
 * states, and return the stored target or -1.
 */
package gc.model;

import java.util.ArrayList;

public class InstanceGraphV {

	public static final int ROOT = -1;

	// Fields
	private int size;
	private int state[];
	private int target[];
	/**
	 * Predecessor of each node; a negative value ends the chain.
	 */
	private int m_in[];
	
	/**
	 * Number of nodes created with this node as predecessor and not yet released; giveBack uses it
	 * to stop freeing at a shared predecessor.
	 */
	private int m_count[];

	/**
	 * Index of the top of the m_free stack; -1 means the stack is empty.
	 */
	int free = -1;
	private int m_free[];

	
	
	public ArrayList<Integer> m_final = new ArrayList<Integer>();
	
	private class Block {
	}

	public InstanceGraphV() {
		this(10);
	}

	public InstanceGraphV(int capacity) {
		state = new int[capacity];
		target = new int[capacity];
		m_in = new int[capacity];

		m_free = new int[capacity];
		m_count = new int[capacity];
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > state.length) {
			final int[] old_s = state;
			final int[] old_i = m_in;
			final int[] old_t = target;
			
			final int[] old_c = m_count;
			
			final int oldCapacity = state.length;
			// Grows by half plus one, e.g. 10 to 16, unless minCapacity asks for more.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}

			state = new int[newCapacity];
			System.arraycopy(old_s, 0, state, 0, old_s.length);
			
			m_in = new int[newCapacity];
			System.arraycopy(old_i, 0, m_in, 0, old_i.length);

			target = new int[newCapacity];
			System.arraycopy(old_t, 0, target, 0, old_t.length);

			m_count = new int[newCapacity];
			System.arraycopy(old_c, 0, m_count, 0, old_c.length);

		}
	}

	private void ensureCapacity4Free(int minCapacity) {
		if (minCapacity > m_free.length) {
			final int[] old = m_free;
			final int oldCapacity = m_free.length;
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			m_free = new int[newCapacity];
			System.arraycopy(old, 0, m_free, 0, old.length);
		}
	}

	public final int size() {
		return size;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	public final int createNode() {
		ensureCapacity(++size);
		return size - 1;
	}

	// Releases the node and walks back through predecessors that are no longer referenced
	public final void giveBack(int node) {
		// Example: a tip with count 0 is freed, then a predecessor with count 2 drops to 1 and the
		// walk stops; a predecessor with count 1 had only this successor, so it is freed too and
		// the walk goes on.
		do {
			if (m_count[node] > 1) {
				m_count[node]--;
				return;
			}
			// Add to free list
			if (m_count[node] == 0) {
				addFree(node);
			} else {
				m_count[node] = 0;
				addFree(node);
			}
			node = getPrevious(node);

		} while (node >= 0);
	}

	private final void addFree(int node) {
		// The push writes index free+1, so the array must hold free+2 entries.
		ensureCapacity4Free(free + 2);
		m_free[++free] = node;
	}

	public void trimToSize() {
		if (size < target.length) {
			final int old_s[] = state;
			final int old_i[] = m_in;
			final int old_t[] = target;
			final int old_c[] = m_count;

			state = new int[size];
			System.arraycopy(old_s, 0, state, 0, size);

			m_in = new int[size];
			System.arraycopy(old_i, 0, m_in, 0, size);

			target = new int[size];
			System.arraycopy(old_t, 0, target, 0, size);

			m_count = new int[size];
			System.arraycopy(old_c, 0, m_count, 0, size);
		}
	}

	public final int createNode(int s, int t, int i) {
		final int node;
		
		// An id taken from the stack had its count left at 0 by giveBack, so it starts with no
		// successors.
		if (free >= 0) {
			node = m_free[free--];
			
		} else {
			node = size;
			ensureCapacity(++size);
		}
		state[node] = s;
		target[node] = t;
		m_in[node] = i;
		// Only a real predecessor is counted; a negative i, such as ROOT, starts a new chain.
		if (i >= 0) {
			m_count[i]++;
		}
		return node;
	}

	public final int getPrevious(int node) {
		return m_in[node];
	}

	public int getValueOfVar(int node, int var, AutomatonGraph ag) {
		final int varName = ag.getContent(var);
		// Starts at the predecessor, so the node's own state is never matched.
		do {
			node = getPrevious(node);

			if (node < 0)
				return -1;
		} while (varName != ag.getContent(state[node]));

		return target[node];
	}
	
	
	public int getValueOfVarName(int node, int varName, AutomatonGraph ag) {

		do {
			node = getPrevious(node);
			if (node < 0)
				return -1;
		} while (varName != ag.getContent(state[node]));

		return target[node];
	}

	public final void addFinal(int node) {
		m_final.add(node);
	}

	public final int getState(int node) {
		return state[node];
	}

	public final int getNode(int node) {
		return target[node];
	}

	public final ArrayList<Integer> getFinalStates() {
		return m_final;
	}

	/**
	 * Unlike getValueOfVar, checks the starting node itself before moving to its predecessor.
	 */
	public final int getNodeForState(int s, int from) {
		while (from >= 0) {
			if (s == state[from]) {
				return target[from];
			}
			from = getPrevious(from);
		}
		
		return -1;
	}
}

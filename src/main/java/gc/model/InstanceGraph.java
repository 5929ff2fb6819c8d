/*
 * Keeps a pool of chain links, each holding an automaton state, a bound target value and a link to
 * the previous entry, so a chain read backwards gives all bindings of one partial match. Several
 * chains can share a prefix, so each link counts how many later links point at it. giveBack
 * releases a chain's tail up to the first shared link and pushes the freed slots on a stack that
 * createNode reuses before growing. The lookup methods walk a chain backwards until a matching
 * state is found or a negative previous ends the chain.
 */
package gc.model;

import java.util.ArrayList;
import java.util.HashSet;

import rt.model.GraphStore;

public class InstanceGraph {

	/**
	 * Previous value for a link that starts a chain.
	 */
	public static final int ROOT = -1;

	private int size;
	private int[] state;
	private int[] target;
	private int[] m_in;
	/**
	 * Number of links whose previous is this link.
	 */
	private int[] m_count;
	/**
	 * Index of the top of the free stack in m_free; -1 when the stack is empty.
	 */
	int free = -1;
	private int[] m_free;

	public final ArrayList<Integer> m_final = new ArrayList<Integer>();
	private final HashSet<Integer> m_continue = new HashSet<Integer>();

	public InstanceGraph() {
		this(10);
}

	public InstanceGraph(int capacity) {
		state = new int[capacity];
		target = new int[capacity];
		m_in = new int[capacity];
		m_free = new int[capacity];
		m_count = new int[capacity];
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity > state.length) {
			int[] old_s = state;
			int[] old_i = m_in;
			int[] old_t = target;
			int[] old_c = m_count;
			int newCapacity = (state.length * 3)/2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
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
			int[] old = m_free;
			int newCapacity = (m_free.length * 3)/2 + 1;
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

	/**
	 * Example: chain a←b←c, where another link also points at a (count 2). giveBack(c) frees c
	 * (count 0), then frees b (count 1, set to 0), and at a only lowers its count to 1 and stops.
	 * Every freed slot is left with count 0.
	 */
	public final void giveBack(int node) {

		do {

		if (m_count[node]>1) {
			//if its referenced by other nodes than gc not really triggered,
			//only decrement count.
			m_count[node]--;

			return;
		}

			//no one is referencing this node so we trigger gc.
			if (m_count[node]==0) {
				//is currently "virgin", so need to set free up only once
				addFree(node);
			} else {
				m_count[node]=0;
				addFree(node);
			}
			//we dont want do recurse in a circle as this would cause an
			//endless loop
			if (node==getPrevious(node)) {new Exception().printStackTrace();return;};

			node = getPrevious(node);

		} while (node>=0);
	}

	private final void addFree(final int l) {
		// free+2 is the length needed to store at index free+1.
		ensureCapacity4Free(free+2);
		m_free[++free] = l;
	}

	public void trimToSize() {
		if (size < target.length) {
			int[] old_s = state;
			int[] old_i = m_in;
			int[] old_t = target;
			int[] old_c = m_count;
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

	public final int createNode(int state, int value, int previous) {
		int res;
		// Freed slots are reused last-in first-out before the arrays grow.
		if (free>=0) {
			res = m_free[free];
			free--;
		} else {
			ensureCapacity(++size);
			res = size-1;
		}

		this.state[res] = state;
		this.target[res] = value;
		m_in[res] = previous;
		if (previous>=0) {
			// Each new link adds one reference to its predecessor, which giveBack later takes
			// back.
			m_count[previous]++;
		}
		if (res==previous) {new Exception().printStackTrace();}
		return res;
	}

	public final int getPrevious(int node) {
		return m_in[node];
	}

	/**
	 * Matches by the content of the automaton states, not by state id, starting at the given link
	 * itself; chain must be non-negative, and the result is -1 when no link matches.
	 */
	public final int getValueOfVar(int chain, int inc, AutomatonGraph ag) {
		int content = ag.getContent(inc);
		do {
			if (content == ag.getContent(state[chain])) {
				return target[chain];
			}
			chain = getPrevious(chain);
		} while (chain>=0);
		return -1;
	}

	/**
	 * Starts from the link before chain and skips BIND_ROOT_DICT states, unlike
	 * getContentByVarNameForVar, which starts at chain itself.
	 */
	public final int getValueOfVarName(int chain, int contentOfName, AutomatonGraph ag) {
		do {
			chain = getPrevious(chain);
			if (chain < 0) {
				break;
			}
			if (contentOfName == ag.getContent(state[chain])
					&& ag.getOperation(state[chain])!=AutomatonGraph.BIND_ROOT_DICT ) {
				return target[chain];
			}
		} while (chain>=0);
		return -1;
	}

	/**
	 * Like getValueOfVar, but turns the bound target into its content through the graph that the
	 * state names in AutomatonGraph.
	 */
	public final int getContentByStateForVar(int chain, int inc, AutomatonGraph ag, GraphStore store) {
		int content = ag.getContent(inc);
		do {
			if (content == ag.getContent(state[chain])) {
				return store.getGraph(ag.getGraph(state[chain])).getContent(target[chain]);
			}
			chain = getPrevious(chain);
		} while (chain>=0);
		return -1;
	}

	public final int getContentByVarNameForVar(int chain, int nameOfContent, AutomatonGraph ag, GraphStore store) {
		do {
			if (nameOfContent == ag.getContent(state[chain])) {
				return store.getGraph(ag.getGraph(state[chain])).getContent(target[chain]);
			}
			chain = getPrevious(chain);
		} while (chain>=0);
		return -1;
	}

	public final void addFinal(int l) {
		m_final.add(l);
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
	 * Matches the state id exactly; a negative chain returns -1 at once.
	 */
	public final int getNodeForState(int inc, int chain) {
		while (chain>=0) {
			if (inc == state[chain]) {
				return target[chain];
			}
			chain = getPrevious(chain);
		}
		return -1;
	}

	/**
	 * Caches continuation-chain info.
	 * @param continuation
	 */
	public final void addContinue(int continuation) {
		m_continue.add(continuation);
	}

	public final HashSet<Integer> getContinue() {
		return m_continue;
	}

}

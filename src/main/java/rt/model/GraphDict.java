/*
 * Adds an inheritance step to Graph. DEFAULT_INDEX groups nodes by id, and a node's parent is
 * found through an out-edge to a CORRESPONDENCE node. buildHierarchy then copies each parent's
 * edges down to its children, handling parents first.
 */
package rt.model;

import java.util.HashMap;
import java.util.Map;

public class GraphDict extends Graph {
	public static final Integer DEFAULT = 0;

	public GraphDict() {
		super(10);
	}

	public final HashMap<Integer, int[]> DEFAULT_INDEX = new HashMap<Integer, int[]>();
	final HashMap<Integer, HashMap<Integer, int[]>> indices = new HashMap<Integer, HashMap<Integer, int[]>>();

	public final HashMap<Integer, int[]> getIndex(Integer index) {
		if (DEFAULT == index)
			return DEFAULT_INDEX;
		return indices.get(index);
	}

	/**
	 * Each call copies the list into an array one entry longer, so the first node added for an id
	 * stays at position 0; getParent relies on that position.
	 */
	public final void addToDefaultIndex(int i, int id) {
		int[] old = DEFAULT_INDEX.get(id);
		int[] o;
		if (old == null) {
			o = new int[1];
		} else {
			o = new int[old.length + 1];
			System.arraycopy(old, 0, o, 0, old.length);
		}
		DEFAULT_INDEX.put(id, o);
		o[o.length - 1] = i;
	}

	/**
	 * handled keys on content values, so each content is processed once even when several children
	 * reach it.
	 */
	public void buildHierarchy() {
		HashMap<Integer, Integer> handled = new HashMap<Integer, Integer>();
		for (Map.Entry<Integer, int[]> entry : DEFAULT_INDEX.entrySet()) {
			for (int i : entry.getValue()) {
				int inh = getParent(i);
				if (inh == -1) {
					handled.put(entry.getKey(), i);
				} else {
					buildHierarchyDo(handled, inh);
					buildHierarchyDo(handled, i);
				}
			}
		}
	}

	private void buildHierarchyDo(HashMap<Integer, Integer> handled, int i) {
		if (handled.get(getContent(i)) != null) { // already handled
			return;
		}
		int inh = getParent(i);
		if (inh == -1) {
			handled.put(getContent(i), i);
			return;
		}
		buildHierarchyDo(handled, inh);
		buildHierarchyDoR(inh, i);
		handled.put(getContent(i), i);
	}

	/**
	 * Walks parent and child edges in step. A parent target whose content matches a
	 * non-CORRESPONDENCE child target is descended into as a pair; otherwise the child gets an
	 * edge to the parent's own target node.
	 */
	private final void buildHierarchyDoR(int inh, int i) {
		int[] inhouts = getOut(inh);
		int[] iouts = getOut(i);
		if (inhouts != null) {
			for (int j = 1; j <= inhouts[0]; j++) {
				boolean found = false;
				if (getType(inhouts[j]) == IGraph.CORRESPONDENCE) {
					continue;
				}
				if (iouts != null) {
					for (int k = 1; k <= iouts[0]; k++) {
						if (getType(iouts[k]) == IGraph.CORRESPONDENCE) {
							continue;
						}
						if ((getContent(inhouts[j]) == getContent(iouts[k])) && getType(inhouts[j]) != IGraph.VALUE) {
							buildHierarchyDoR(inhouts[j], iouts[k]);
							found = true;
						}
					}
				}
				if (!found) {
					createEdge(i, inhouts[j]);
				}
			}
		}
	}

	/**
	 * Uses the first CORRESPONDENCE target it meets. If the index has no entry, the null list
	 * throws; the exception is caught, a warning is printed, and the search continues with the
	 * next edge.
	 */
	private int getParent(int node) {
		int[] out = getOut(node);
		if (out == null) {
			return -1;
		}
		for (int j = 1; j <= out[0]; j++) {
			if (getType(out[j]) == IGraph.CORRESPONDENCE) {
				try {
					return DEFAULT_INDEX.get(getContent(out[j]))[0];
				} catch (RuntimeException e) {
					System.out.println("Warning: inheritance error " + Environment.getValue(getContent(out[j])));
				}
			}
		}
		return -1;
	}
}

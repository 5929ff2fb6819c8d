/*
 * Keeps graphs in an array addressed by id, plus a map from name to id. Slots SOURCE and TARGET
 * are reserved and filled through setGraph, so addGraph starts numbering at 2.
 */
package rt.model;

import java.util.HashMap;
import java.util.Set;

public final class GraphStore {

	public static final int SOURCE = 0;
	public static final int TARGET = 1;
	int size = 2;
	private HashMap<String, Integer> name2id = new HashMap<String, Integer>();
	private IGraph[] graphs = new IGraph[5];

	public final IGraph getGraph(int id) {
		return graphs[id];
	}

	/**
	 * For an unknown name, getId returns null, and unboxing it throws NullPointerException.
	 */
	public final IGraph getGraph(String name) {
		return graphs[getId(name)];
	}

	public final IGraph setGraph(int id, IGraph g) {
		graphs[id] = g;
		return g;
	}

	public final Integer getId(String name) {
		return name2id.get(name);
	}

	public final Integer getId(Integer nameid) {
		return name2id.get(Environment.getValue(nameid));
	}

	/**
	 * Searches the used slots by reference identity and returns -1 if the graph is absent.
	 */
	public final Integer getIdforGraph(IGraph g) {
		for (int i = 0; i < size; i++) {
			if (graphs[i] == g) {
				return i;
			}
		}
		return -1;
	}

	public final int addGraph(IGraph g, String name) {
		ensureCapacity(size + 1);
		graphs[size] = g;
		name2id.put(name, size);
		size++;
		return size-1;
	}

	public final Set<String> getGraphNames() {
		return name2id.keySet();
	}

	/**
	 * Grows by 1.5 times plus one; for example, 5 slots become 8 when a graph goes into slot 5.
	 */
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > graphs.length) {
			IGraph[] ographs = graphs;
			int newCapacity = (graphs.length * 3) / 2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			graphs = new IGraph[newCapacity];
			System.arraycopy(ographs, 0, graphs, 0, ographs.length);
		}
	}
	
}

/*
 * Joins several GraphP parts into one graph with global node numbers. The int range is split into
 * equal blocks of width index, and part i owns the ids from index*i upward, so an id's part is
 * id/index and its local slot is the id minus that part's base. Parts register into the first free
 * slot, which sets their base. Edges and in-lists are written straight into the parts' arrays, and
 * in-lists may cross parts.
 */
package rt.model;

public final class GraphD implements IGraph {

	public GraphP[] parts;
	int index;
	
	public GraphD(int partitions) {
		parts = new GraphP[partitions];
		// Block width; for example, 4 partitions give 2147483647/4 = 536870911, so id 536870915
		// lies in part 1 at local slot 4.
		index = Integer.MAX_VALUE/partitions;
	}

	/**
	 * If every slot is taken, the part is left unregistered and its base is not set.
	 */
	public synchronized void register(GraphP g) {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null) {
				parts[i] = g;
				g.setIndex(index * i);
				return;
			}
		}
	}

	public void print() {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null)
				System.out.println("part " + i + " size " + parts[i].size() + " index  " + parts[i].index);
		}
	}

	@Override
	public final int size() {
		int size = 0;
		for(GraphP p: parts) {
			if (p != null)
				size += p.size();
		}
		return size;
	}

	@Override
	public final boolean isEmpty() {
		return false;
	}

	@Override
	public final int createNode() {
		return -1;
	}

	@Override
	public final synchronized int createNode(int type) {
		return -1;
	}

	/**
	 * Synchronized, so that concurrent calls do not interleave the read, grow and write-back of
	 * one out-list.
	 */
	@Override
	public final synchronized void createEdge(int source, int target) {
		int partition = source/index;
		parts[partition].m_out[source-parts[partition].index] = ensureCapacity(parts[partition].m_out[source-parts[partition].index]);
		int out[] = parts[partition].m_out[source-parts[partition].index];
		out[0]++;
		out[out[0]] = target;
	}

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

	public final int getContent(int i) {
		return parts[i/index].getContent(i);
	}
	
	public final int[] getOut(int i) {
		return parts[i/index].getOut(i);
	}

	public final int getType(int i) {
		return parts[i/index].getType(i);
	}

	public final void setContent(int i, int content) {
		parts[i/index].setContent(i, content);
	}

	public final void setType(int i, int type) {
		parts[i/index].setType(i, type);
	}

	@Override
	public final void buildIn() {
		// An edge may lead into another part, so each in-list is kept by the part of its target.
		for (GraphP p: parts) {
			if(p != null)
				p.m_in = new int[p.size()][];
		}
		for (GraphP p: parts) {
			for (int i = 0; p != null && i < p.size(); i++) {
				for (int j = 1; p.m_out[i] != null && j <= p.m_out[i][0]; j++) {
					GraphP q = parts[p.m_out[i][j] / index];
					int t = p.m_out[i][j] - q.index;
					q.m_in[t] = ensureCapacity(q.m_in[t]);
					q.m_in[t][++q.m_in[t][0]] = p.index + i;
				}
			}
		}
	}

	@Override
	public final int[] getIn(int node) {
		return parts[node/index].getIn(node);
	}
	
	@Override
	public IntIterator getIterator() {
		return new IntIteratorD(this);
	}
	
	/**
	 * True only when every registered part has in-lists, and also true when no part is registered.
	 */
	@Override
	public boolean hasInEdges() {
		boolean has = true;
		for (GraphP p: parts) {
			if (p != null)
				has &= p.hasInEdges();
		}
		return has;
	}
	
	public static class IntIteratorD implements IntIterator {
		GraphD g;
		
		public IntIteratorD(GraphD g) {
			this.g = g;
		}
		
		int p = 0;
		int next = 0;

		/**
		 * Looks ahead from the current part without moving, and treats the local position as zero
		 * for each later part.
		 */
		@Override
		public final boolean hasNext() {
			int next = this.next;
			for (int pp = p; pp < g.parts.length; pp++) {
				if (g.parts[pp] != null) {
					if (next < g.parts[pp].size()) {
						return true;
					}
				}
				next = 0;
			}
			return false;
		}

		/**
		 * Returns the part's base plus the local slot. At the end of a part it resets the local
		 * position and moves on, skipping empty slots, and returns -1 once all parts are done.
		 */
		@Override
		public final int next() {
			while (p < g.parts.length) {
				if (g.parts[p] != null) {
					int next = this.next;
					if (next < g.parts[p].size()) {
						this.next = next + 1;
						return g.parts[p].index + next;
					}
				}
				next = 0;
				p++;
			}
			return -1;
		}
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

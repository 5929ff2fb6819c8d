/*
 * Stores a growable graph of int-indexed nodes, each with an out-edge list, a content int and a
 * type int. The nodes are spread over a backward-linked chain of GraphB chunks. Creating a node
 * raises only the total count, and a larger chunk is chained on when needed. Every accessor walks
 * back from the newest chunk until the node index is at least that chunk's previousOffset, then
 * subtracts the offset to index the chunk's arrays. Out-edge lists keep the edge count in slot 0
 * and target node indices in slots 1 to count.
 */
package rt.model;

/**
 * An implementation of IGraph that provides random access. Nodes are stored in a chain of graphs of
 * fixed capacity. If the capacity needs to be increased an additional graph with twice the capacity
 * is created that holds the following nodes and refers to the previous graph.
 */
public class GraphV implements IGraph {
  // The current base graph (the last graph that has been created, if more than one exist)
  private GraphB base;

  // The total size of all graphs
  private int size = 0;

  public GraphV() {
    // With no argument, the first chunk holds 16 nodes at indices 0 to 15.
    base = new GraphB(16, null);
  }

  public GraphV(int n) {
    // n = initial capacity
    base = new GraphB(n, null);
  }

  @Override
  public final synchronized int createNode(int type) {
    // Size is raised before the type is stored, so the new index size - 1 already lies inside a
    // chunk.
    ensureCapacity(++size);
    setType(size - 1, type);
    return size - 1;
  }

  @Override
  public int createNode() {
    ensureCapacity(++size);
    return size - 1;
  }

  private void ensureCapacity(int dest) {
    // Compares the newest chunk's length with the new total count. With the default 16, creating
    // the 16th node (dest 16) fails this test and chains on a 32-slot chunk whose previousOffset
    // is 16.
    if (base.m_content.length > dest) {
      return;
    }

    base = new GraphB(base.m_content.length * 2, base);
  }

  @Override
  public int getContent(final int node) {
    GraphB base = this.base;

    // Walks back through older chunks. For example, with chunks starting at 0 (16 slots) and 16
    // (32 slots), node 20 stays in the newest chunk at index 4, while node 5 moves to the first
    // chunk at index 5.
    while (node < base.previousOffset) {
      base = base.previous;
    }

    return base.m_content[node - base.previousOffset];
  }

  @Override
  public void setContent(final int node, final int content) {
    GraphB base = this.base;

    while (node < base.previousOffset) {
      base = base.previous;
    }

    base.m_content[node - base.previousOffset] = content;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public final void createEdge(final int src, final int trg) {
    GraphB base = this.base;

    while (src < base.previousOffset) {
      base = base.previous;
    }

    base.createEdge(src - base.previousOffset, trg);
  }

  @Override
  public final int[] getOut(final int node) {
    GraphB base = this.base;

    while (node < base.previousOffset) {
      base = base.previous;
    }

    return base.m_out[node - base.previousOffset];
  }

  @Override
  public int getType(final int node) {
    GraphB base = this.base;

    while (node < base.previousOffset) {
      base = base.previous;
    }

    return base.m_type[node - base.previousOffset];
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }

  @Override
  public void setType(final int node, final int type) {
    GraphB base = this.base;

    while (node < base.previousOffset) {
      base = base.previous;
    }

    base.m_type[node - base.previousOffset] = type;
  }

  /**
   * Adds the nodes of another graph. Attention: Edge destinations are incrementally changed.
   */
  public void add(final GraphV second) {
    // The second graph's nodes receive indices starting at the current size, so edge target t
    // becomes t + offset. With 10 existing nodes, for example, an edge to second's node 2 now
    // points to node 12.
    final int offset = size;
    int node;
    int[] out;

    for (int i = 0; i < second.size(); ++i) {
      node = createNode();

      // The out array of second is stored by reference, not copied, so the shift below also
      // changes the edge lists that second holds.
      setOut(node, second.getOut(i));
      out = getOut(node);

      if (out != null) {
        for (int j = 1; j <= out[0]; ++j) {
          out[j] += offset; // increments out edges by the size before the add
        }
      }

      setContent(node, second.getContent(i));
      setType(node, second.getType(i));
    }
  }

  private void setOut(final int node, final int[] out) {
    GraphB base = this.base;

    while (node < base.previousOffset) {
      base = base.previous;
    }

    base.m_out[node - base.previousOffset] = out;
  }

  @Override
  public void buildIn() {}

  @Override
  public int[] getIn(int node) {
    return null;
  }

  @Override
  public IntIterator getIterator() {
    return null;
  }

  @Override
  public boolean hasInEdges() {
    // Reports only whether the newest chunk holds an in-edge table, which only GraphB.buildIn
    // creates.
    return base.hasInEdges();
  }

  @Override
  public int getOut(int node, int i) {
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
  public int getIn(int node, int i) {
    return 0;
  }

  private static class GraphB implements IGraph {
    /**
     * The graph holding the lower node indices and the index of the first node stored in this
     * graph.
     */
    GraphB previous;
    /**
     * Global index of this chunk's slot 0, which is 0 for the first chunk.
     */
    int previousOffset;

    // base data
    private int size;
    private int[][] m_out;
    private int[][] m_in;
    private int[] m_content;
    private int[] m_type;

    public GraphB(final int size, final GraphB base) {
      m_out = new int[size][];
      m_content = new int[size];
      m_type = new int[size];

      if (base != null) {
        // Chunks are contiguous: this one starts right after the last slot of the previous one,
        // e.g. 0 + 16 = 16.
        previousOffset = base.previousOffset + base.m_content.length;
        previous = base;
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
      ++size;
      return size - 1;
    }

    @Override
    public final synchronized int createNode(final int type) {
      ++size;
      setType(size - 1, type);
      return size - 1;
    }

    @Override
    public final synchronized void createEdge(final int src, final int trg) {
      // src is chunk-local here, while trg is stored as the caller's global node index.
      m_out[src] = ensureCapacity(m_out[src]);
      m_out[src][0]++;
      m_out[src][m_out[src][0]] = trg;
    }

    private int[] ensureCapacity(int[] out) {
      if (out == null) {
        // A fresh list has room for 4 edges after the count slot, and slot 0 starts at 0.
        return new int[5];
      }

      // Grows when no slot is free for the next edge, that is, when count + 2 exceeds the array
      // length.
      if (out[0] + 2 > out.length) {
        final int[] old = out;
        // Grows by about half plus 2, so a full 5-slot list with 4 edges becomes 8 slots. The
        // check below keeps at least count + 2 slots.
        int newCapacity = out[0] * 3 / 2 + 2;

        if (newCapacity < out[0] + 2) {
          newCapacity = out[0] + 2;
        }

        out = new int[newCapacity];
        // Copies the count slot plus every stored edge, old[0] + 1 entries in all.
        System.arraycopy(old, 0, out, 0, old[0] + 1);
      }

      return out;
    }

    @Override
    public int getType(final int node) {
      return m_type[node];
    }

    @Override
    public void setType(final int node, final int type) {
      m_type[node] = type;
    }

    @Override
    public final void setContent(final int node, final int content) {
      m_content[node] = content;
    }

    @Override
    public final int[] getOut(final int node) {
      return m_out[node];
    }

    @Override
    public final int[] getIn(final int node) {
      return m_in[node];
    }

    @Override
    public final int getContent(final int node) {
      return m_content[node];
    }

    @Override
    public void buildIn() {
      // Builds in-edge lists in the same count-prefixed form by inverting each out-list over this
      // chunk's own size counter. Each edge target is used directly as an index into m_in.
      m_in = new int[size][];

      for (int i = 0; i < size; ++i) {
        if (m_out[i] != null) {
          for (int j = 1; j <= m_out[i][0]; ++j) {
            m_in[m_out[i][j]] = ensureCapacity(m_in[m_out[i][j]]);
            m_in[m_out[i][j]][0]++;
            m_in[m_out[i][j]][m_in[m_out[i][j]][0]] = i;
          }
        }
      }
    }

    public int countNodes(final int type) {
      int counter = 0;

      for (int i = 0; i < size; ++i) {
        // Only the low three bits of the type (IGraph.MASK) are compared, so CONTEXT and side
        // flags in higher bits are ignored.
        if ((m_type[i] & IGraph.MASK) == type) {
          ++counter;
        }
      }

      return counter;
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
    public int getOut(int node, int i) {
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
    public int getIn(int node, int i) {
      return 0;
    }
  }
}

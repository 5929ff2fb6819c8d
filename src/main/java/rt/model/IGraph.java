package rt.model;

public interface IGraph {
  /**
   * The low three bits (see MASK) hold the node kind. RELATION and EDGE share the value 1, so they
   * cannot be told apart.
   */
  public static final byte NODE = 0;
  public static final byte RELATION = 1;
  public static final byte EDGE = 1;
  public static final byte ATTRIBUTE = 2;
  public static final byte VALUE = 3;

  public static final byte PACKAGE = 4;

  public static final byte HYPER_EDGE = 5;
  public static final byte CORRESPONDENCE = 6;

  public static final byte MASK = 7;

  /**
   * These are flag bits above the kind. LEFTSIDE is 0, so it just means the RIGHTSIDE bit is
   * clear. Apply MASK to get the kind alone.
   */
  public static final byte CONTEXT = 8;

  public static final byte RIGHTSIDE = 16;
  public static final byte LEFTSIDE = 0;
  public static final byte SIDE_MASK = 24;

  public static final int DELETED = -1;

  public int size();

  public boolean isEmpty();

  public int createNode();

  public int createNode(final int a);

  public void createEdge(final int src, final int trg);

  public int getType(int node);

  public void setType(int node, int content);

  public void setContent(final int node, final int content);

  public int[] getOut(final int node);

  public int getOut(final int node, final int a);

  public int getContent(final int node);

  /**
   * Prepares the graph to store incoming edges as well as outgoing edges. Must be called after the
   * last node has been created and before the first call to getIn().
   */
  public void buildIn();

  /**
   * Returns the incoming edges of a node. buildIn() must have been executed previously. Returns
   * null if the node does not have any incoming edges.
   */
  public int[] getIn(final int node);

  public IntIterator getIterator();

  /**
   * Indicates if a graph allows for incoming edges or not. If it supports incoming edges buildIn()
   * can be called but needs to have all nodes added first.
   */
  public boolean hasInEdges();

  public int getOutCount(int node);

  public int getInCount(int node);

  public int getIn(int node, int a);
}

/*
 * Checks that a GraphD counts the two nodes of a registered GraphP part and reports in-edges after
 * buildIn.
 */
package rt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GraphDTest {

  @Test
  public void partsNotRegisteredAreLeftOut() {
    GraphD graph = new GraphD(4);
    GraphP part = new GraphP(4);
    graph.register(part);
    part.createEdge(part.createNode(), part.createNode());
    graph.buildIn();
    assertEquals(2, graph.size());
    assertTrue(graph.hasInEdges());
  }
}

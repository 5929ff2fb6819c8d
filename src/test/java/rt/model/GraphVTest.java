/*
 * Checks that GraphV.add appends the second graph's nodes after its own and renumbers the edges
 * with them.
 */
package rt.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GraphVTest {

  @Test
  public void addedGraphKeepsItsEdgesBetweenItsOwnNodes() {
    GraphV graph = new GraphV();
    graph.createEdge(graph.createNode(), graph.createNode());
    GraphV second = new GraphV();
    int p = second.createNode();
    int q = second.createNode();
    second.createEdge(p, second.createNode());
    second.createEdge(q, p);
    graph.add(second);
    assertEquals(5, graph.size());
    // Nodes 0, 1 and 2 of second become 2, 3 and 4, so p to its third node becomes 2 to 4 and q to
    // p becomes 3 to 2; the first two slots are the count and the first target.
    assertArrayEquals(new int[] {1, 4}, Arrays.copyOf(graph.getOut(2), 2));
    assertArrayEquals(new int[] {1, 2}, Arrays.copyOf(graph.getOut(3), 2));
  }
}

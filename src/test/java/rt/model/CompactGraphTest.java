/*
 * Checks that CompactGraph keeps every node's content and out-edge list intact while 5000 nodes
 * and contents up to 1499 make its stored widths grow, and that a later setContent replaces the
 * earlier value.
 */
package rt.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompactGraphTest {

  @Test
  public void keepsContentAndEdgesAsTheWidthsGrow() {
    int size = 5000;
    CompactGraph graph = new CompactGraph();
    for (int i = 0; i < size; i++)
      graph.setContent(graph.createNode(), i % 1500);
    for (int i = 0; i < size; i++) {
      graph.createEdge(i, i);
      graph.createEdge(i, 9);
      // Each node gets three out edges: to itself, to node 9 and to its mirror; getOut puts the
      // count first.
      graph.createEdge(i, size - 1 - i);
    }
    graph.trimToSize();
    for (int i = 0; i < size; i++) {
      assertEquals(i % 1500, graph.getContent(i));
      assertArrayEquals(new int[] {3, i, 9, size - 1 - i}, graph.getOut(i));
    }
    // a second value replaces the first, also in a slot that straddles two words
    graph.setContent(1, 2);
    graph.setContent(1026, 1);
    assertEquals(2, graph.getContent(1));
    assertEquals(1, graph.getContent(1026));
    // Node 1027 still holds 1027 % 1500 = 1027, so the write at 1026 did not spill into its
    // neighbour.
    assertEquals(1027, graph.getContent(1027));
  }
}

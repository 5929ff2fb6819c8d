/*
 * Parses a dictionary in which see and like point to transitive through <=>, builds the hierarchy,
 * and checks which attribute values each entry ends with.
 */
package rt.model;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class GraphDictTest {

  /**
   * Scans the out list, whose count is in out[0], for an ATTRIBUTE node whose value equals key and
   * returns the value of that node's first target; it gives null when the list is null or holds no
   * match.
   */
  private static String attribute(GraphDict g, int node, String key) {
    int[] out = g.getOut(node);
    for (int i = 1; out != null && i <= out[0]; i++)
      if (g.getType(out[i]) == IGraph.ATTRIBUTE && g.getValue(out[i]).equals(key))
        return g.getValue(g.getOut(out[i])[1]);
    return null;
  }

  @Test
  public void entryInheritsTheItemsOfItsParent() {
    GraphStore store = new GraphStore();
    gc.parser.dict.Parser.parse(new StringReader("dictionary lexicon {"
        + " see{dlex=sehen <=>transitive} transitive{subj=I obj=II} like{subj=III <=>transitive} }"),
        store);
    GraphDict g = (GraphDict) store.getGraph("lexicon");
    g.buildHierarchy();
    // The index maps a content to an array of nodes, and the first one is the entry.
    int see = g.DEFAULT_INDEX.get(Environment.content("see"))[0];
    int like = g.DEFAULT_INDEX.get(Environment.content("like"))[0];
    assertEquals("sehen", attribute(g, see, "dlex"));
    assertEquals("I", attribute(g, see, "subj"));
    assertEquals("II", attribute(g, see, "obj"));
    assertEquals("III", attribute(g, like, "subj"));
    assertEquals("II", attribute(g, like, "obj"));
  }
}

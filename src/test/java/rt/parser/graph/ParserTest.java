/*
 * Tests for the structure parser and GraphConverter. Structure text is parsed, written to a
 * temporary file and parsed back, and the two graphs are compared. A rule group is written with a
 * target-less correspondence. A plan is turned by Topologic into linear orders. Standard output is
 * captured to check the position reported for a syntax error in structure, dictionary and rule
 * text, and the path reported for a missing file.
 */
package rt.parser.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gc.model.ContentExpression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Test;

import rt.algorithm.GraphConverter;
import rt.algorithm.Topologic;
import rt.model.Environment;
import rt.model.Graph;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.model.IO;

/**
 * Structure text read and written, plans in it, and syntax errors in the three text formats.
 */
public class ParserTest {

  private static Graph parse(String text) {
    return Parser.parse(new StringReader(text)).get(0);
  }

  @Test
  public void writtenStructureParsesBackToTheSameGraph() throws Exception {
    Graph g = parse("structure SMorph S1 { house:2{dobj->tree:0 dlex=house}"
        + " tree:0{dobj->N:5 dlex=tree <=>house} P:7{house:2 tree:0} }");
    // size counts every node of the parsed graph, not only the named ones.
    assertEquals(14, g.size());
    File file = File.createTempFile("graph", ".str");
    file.deleteOnExit();
    IO.writeFile(file.getPath(), GraphConverter.str(g));
    Graph back = Parser.parse(file.getPath()).get(0);
    assertTrue(gc.test.Test.compare(back, g));
    // The output written with the dlex content is compared with a fresh parse of the same text, so
    // that writing it this way must also reproduce the graph.
    IO.writeFile(file.getPath(), GraphConverter.str(g, Environment.content("dlex")));
    assertTrue(gc.test.Test.compare(Parser.parse(file.getPath()).get(0), parse(
        "structure SMorph S1 { house:2{dobj->tree:0 dlex=house}"
        + " tree:0{dobj->N:5 dlex=tree <=>house} P:7{house:2 tree:0} }")));
  }

  @Test
  public void ruleGroupIsWrittenWithACorrespondenceThatHasNoTarget() {
    Graph g = new Graph();
    int a = g.createNode();
    g.setContent(a, Environment.content("a"));
    int corr = g.createNode(IGraph.CORRESPONDENCE);
    g.createEdge(a, corr);
    ContentExpression group = new ContentExpression();
    group.addNode(a);
    group.addNode(corr);
    // The correspondence node has no outgoing edge, so it is written as a bare <=>.
    assertEquals("a:0{<=>}", GraphConverter.str(g, group).toString());
  }

  private static String orders(String plan) {
    // The plan's hierarchy is made direct before sorting, and each order is reduced to the values
    // of its NODE entries.
    IGraph direct = Topologic.hierarchial2direct(parse(plan));
    ArrayList<String> orders = new ArrayList<String>();
    for (IGraph order : Topologic.sort(direct, 100)) {
      StringBuilder sb = new StringBuilder();
      for (int n = 0; n < order.size(); n++)
        if (order.getType(n) == IGraph.NODE)
          sb.append(Environment.getValue(order.getContent(n)));
      orders.add(sb.toString());
    }
    // The orders are sorted so that the expected string does not depend on the order in which
    // Topologic.sort returns them.
    orders.sort(null);
    return orders.toString();
  }

  @Test
  public void planGivesItsLinearOrders() {
    // Of the six orders of a, b and c, only abc, acb and cab put a before b.
    assertEquals("[abc, acb, cab]", orders("structure plan P1 { P:0{a:1 b:2 c:3} a:1{next->b:2} }"));
    // the edge of the last plan node is bridged too
    assertEquals("[bca, cab, cba]", orders("structure plan P1 { P:0{a:1 b:2 c:3} c:3{next->a:1} }"));
  }

  private static String printed(Runnable run) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The finally block restores System.out even when run throws, so later output is not
    // swallowed.
    System.setOut(new PrintStream(buffer, true));
    try {
      run.run();
    } finally {
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void syntaxErrorsArePrintedWithLineAndColumn() {
    // A one-element array lets the lambda hand back a result, since lambdas can only capture
    // effectively final locals.
    String[] graphs = new String[1];
    String printed = printed(() -> graphs[0] = "" + Parser.parse(new StringReader(
        "structure S S1 { a:1{b->c:2}\n}\nstructure S S2 { a:1{b->} }")).size());
    assertEquals("1", graphs[0]);
    assertTrue(printed, printed.contains("line 3, column 25"));
    GraphStore store = new GraphStore();
    printed = printed(() -> gc.parser.dict.Parser.parse(new StringReader(
        "dictionary lexicon {\nhouse{dlex=}\n}"), store));
    assertTrue(printed, printed.contains("line 2, column 12"));
    printed = printed(() -> graphs[0] = "" + gc.parser.rule.Parser.parse(new StringReader(
        "rule r { ?x{lex=?l} => r:?n{<=>?x} }\nrule s { ?x{lex=?l} & => ?n }")).size());
    assertEquals("1", graphs[0]);
    assertTrue(printed, printed.contains("line 2, column 23"));
    // A file that does not exist is reported by its path.
    printed = printed(() -> Parser.parse("no/such/file.str"));
    assertTrue(printed, printed.contains("no/such/file.str"));
  }
}

/*
 * Tests for the transducer. They run the shipped self-tests and call gc.Test.execute on rule,
 * structure and dictionary text, then compare its output with a parsed reference graph or search
 * it for node names. Other tests build model objects by hand to check negation, value comparison,
 * alternatives, expression ordering, graphs that grow after trimToSize, and dictionary side
 * extraction. The rule tests share SOURCE through transduce, so their expected names follow from
 * its three nodes.
 */
package gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gc.algorithms.ExpressionOrderBuilder;
import gc.model.AutomatonGraph;
import gc.model.CompareExpression;
import gc.model.ContentExpression;
import gc.model.DictExpression;
import gc.model.Expression;
import gc.model.InstanceGraph;
import gc.model.InstanceGraphV;
import gc.model.MultiExpression;
import gc.model.Rule;
import gc.model.RuleGraph;
import gc.test.Actant;
import gc.test.Compare;
import gc.test.Dict;
import gc.test.Exists;
import gc.test.Or;
import gc.test.RightSide;
import gc.test.Sierpinski;
import gc.test.SmallGrammar;

import java.io.File;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import rt.model.Graph;
import rt.model.GraphP;
import rt.model.IGraph;

/**
 * The self-test suite, gc.Test.execute and gc.Test.expreriment, and the rule conditions they rest
 * on.
 */
public class TestTest {

  /**
   * house is sg and tree and car are pl; house and tree each have a subj edge and car has none,
   * which is what the checks below rely on.
   */
  private static final String SOURCE =
      "structure SMorph S1 { a:1{lex=house num=sg subj->b:2} b:2{lex=tree num=pl subj->c:3}"
      + " c:3{lex=car num=pl} }";

  @Test
  public void selfTestsPassOnTheShippedData() {
    assertTrue("dict", Dict.test());
    assertTrue("exists", Exists.test());
    assertTrue("rightside", RightSide.test());
    assertTrue("sierpinski", Sierpinski.test());
    assertTrue("or", Or.test());
    assertTrue("small grammar", SmallGrammar.test());
    assertTrue("compare", Compare.test());
    assertTrue("actant", Actant.test());
  }

  @Test
  public void executeTransducesRuleDictionaryAndGraphText() {
    // The rule matches only nodes with a subj edge and looks their lex up in the lexicon, so house
    // and tree give Haus and Baum, and car appears only as a dobj target with no dlex, the N node
    // of the reference.
    String out = gc.Test.execute(
        "rule word { ?x{lex=?l subj->?y} & lexicon(?l dlex ?d)"
            + " => r:?n{<=>?x dlex=?d dobj->r:?m} r:?m{<=>?y} }",
        SOURCE, "dictionary lexicon { house{dlex=Haus} tree{dlex=Baum} }", "SMorph", "dlex")
        .toString();
    Graph g = rt.parser.graph.Parser.parse(new java.io.StringReader(out)).get(0);
    Graph ref = rt.parser.graph.Parser.parse(new java.io.StringReader(
        "structure SMorph S { Haus:1{dlex=Haus dobj->Baum:2} Baum:2{dlex=Baum dobj->N:3} }")).get(0);
    assertTrue(out, gc.test.Test.compare(g, ref));
    // info is read after execute and must hold both timings as numbers, which may be written in
    // exponent form.
    assertTrue(gc.Test.info.toString().matches("compilation time: [0-9.E-]+ execution time: [0-9.E-]+"));
  }

  @Test
  public void exprerimentWritesTheTransducedGraph() {
    // The old file is deleted first, so the graph loaded below can only come from this run.
    File out = new File(gc.test.Test.home + "strs/d.str");
    out.delete();
    gc.Test.expreriment();
    Graph g = gc.test.Test.loadGraph(out.getPath());
    Graph ref = rt.parser.graph.Parser.parse(new java.io.StringReader("structure SMorph S {"
        + " sehen:1{dlex=sehen dsubj->Katze:2 dobj->Hund:3} Katze:2{dlex=Katze} Hund:3{dlex=Hund} }"))
        .get(0);
    assertTrue(gc.test.Test.compare(g, ref));
  }

  /**
   * Uses an empty dictionary and dlex as the attribute passed to execute, so a rule's output can
   * be checked by the lex names it copies.
   */
  private static String transduce(String rule) {
    return gc.Test.execute(rule, SOURCE, "", "SMorph", "dlex").toString();
  }

  @Test
  public void notKeepsOnlyTheMatchesWithoutThePart() {
    // car is the only node without a subj edge, so the negated part removes house and tree.
    String out = transduce("rule last { ?x{lex=?l} & ! ?x{subj->?y} => r:?n{<=>?x dlex=?l} }");
    assertTrue(out, out.contains("car:"));
    assertFalse(out, out.contains("house:") || out.contains("tree:"));
  }

  @Test
  public void comparisonRejectsTheMatchesThatDiffer() {
    // house (sg) and its subj target tree (pl) differ, while tree and its target car are both pl,
    // so only tree survives.
    String out = transduce("rule agree { ?x{lex=?l num=?a subj->?y} & ?y{num=?b} & ?a=?b"
        + " => r:?n{<=>?x dlex=?l} }");
    assertTrue(out, out.contains("tree:"));
    assertFalse(out, out.contains("house:"));
    out = transduce("rule plural { ?x{lex=?l num=?a} & ?a=pl => r:?n{<=>?x dlex=?l} }");
    // tree and car are both pl, so dlex= occurs twice; the split gives one more piece than there
    // are occurrences.
    assertEquals(out, 2, out.split("dlex=").length - 1);
    assertFalse(out, out.contains("house:"));
  }

  @Test
  public void orAlternativeGoesThroughItsExistsPart() {
    // house passes through num=sg, tree only through the exists alternative, and car through
    // neither.
    String out = transduce("rule r { ?x{lex=?l} & ( ?x{num=sg} | exists ?x{subj->?y} )"
        + " => r:?n{<=>?x dlex=?l} }");
    assertTrue(out, out.contains("house:") && out.contains("tree:"));
    assertFalse(out, out.contains("car:"));
  }

  @Test
  public void expressionOrderSkipsExcludedExpressionsAndSeedsWithoutContent() {
    // done is both excluded and nested inside lookup, so the list must keep lookup while leaving
    // done out.
    ContentExpression done = new ContentExpression();
    done.addNode(0);
    DictExpression lookup = new DictExpression("lexicon");
    lookup.setType(Expression.DICT);
    lookup.addNode(0);
    lookup.m_expressions.add(done);
    CompareExpression compare = new CompareExpression("?a", "pl");
    compare.setNodeLeft(0);
    MultiExpression all = new MultiExpression(Expression.AND);
    MultiExpression onlyCompare = new MultiExpression(Expression.AND);
    Expression[] expressions = {all, done, lookup, compare, onlyCompare};
    Hashtable<Expression, Integer> index = new Hashtable<Expression, Integer>();
    Hashtable<Expression, BitSet> bits = new Hashtable<Expression, BitSet>();
    BitSet[] sets = new BitSet[expressions.length];
    for (int i = 0; i < expressions.length; i++) {
      index.put(expressions[i], i);
      bits.put(expressions[i], new BitSet());
      bits.get(expressions[i]).set(0);
      sets[i] = new BitSet();
    }
    // Bits 1 to 3 are the indexes of done, lookup and compare in index, and bit 3 in sets[4] is
    // compare alone.
    sets[0].set(1, 4);
    sets[4].set(3);
    HashSet<Expression> excluded = new HashSet<Expression>();
    excluded.add(done);
    List<Expression> order =
        ExpressionOrderBuilder.buildList3(new Rule(), sets, index, bits, all, excluded);
    assertTrue(order.toString(), order.contains(lookup) && !order.contains(done));
    // Starting from onlyCompare, the single expression under it is all that buildList2 returns.
    assertEquals("[" + compare + "]", ExpressionOrderBuilder
        .buildList2(new Rule(), sets, index, bits, onlyCompare, excluded).toString());
  }

  @Test
  public void trimmedGraphsGrowAgain() {
    // Each graph is trimmed and then given 20 more nodes, and the checks read values both from
    // before the trim and after the growth.
    AutomatonGraph automaton = new AutomatonGraph();
    automaton.createEdge(automaton.createNode(), automaton.createNode());
    automaton.trimToSize();
    automaton.buildIn();
    Graph graph = new Graph();
    GraphP part = new GraphP(10);
    graph.createNode();
    part.createNode();
    graph.buildIn();
    part.buildIn();
    InstanceGraph instances = new InstanceGraph();
    InstanceGraphV instancesV = new InstanceGraphV();
    // The root takes index 0, so the loop creates nodes 1 to 20 and the last link's previous node
    // is 19.
    int link = instances.createNode(0, 0, InstanceGraph.ROOT);
    int linkV = instancesV.createNode(0, 0, InstanceGraphV.ROOT);
    instances.trimToSize();
    instancesV.trimToSize();
    for (int i = 0; i < 20; i++) {
      automaton.setInc(automaton.createNode(), i);
      link = instances.createNode(i, i, link);
      linkV = instancesV.createNode(i, i, linkV);
      graph.createNode();
      part.createNode();
    }
    automaton.trimToSize();
    graph.trimToSize();
    part.trimToSize();
    assertNull(graph.getIn(20));
    assertNull(part.getIn(20));
    // Two nodes exist before the loop, so the node made with i = 19 has index 21.
    assertEquals(19, automaton.getInc(21));
    // The edge made before both trims still shows up in the in-list of node 1, whose first slot
    // holds the count.
    assertEquals(0, automaton.getIn(1)[1]);
    assertEquals(19, instances.getPrevious(link));
    assertEquals(19, instancesV.getPrevious(linkV));
  }

  @Test
  public void dictionaryLookupKeepsItsNodesOnTheirSide() {
    RuleGraph graph = new RuleGraph();
    DictExpression lookup = new DictExpression("lexicon");
    // The single node is both CONTEXT and RIGHTSIDE and gets index 0.
    lookup.addNode(graph.createNode(IGraph.CONTEXT | IGraph.RIGHTSIDE));
    DictExpression kept = (DictExpression) lookup.extractSide(IGraph.SIDE_MASK, graph);
    assertEquals("[0]", kept.getNodeList().toString());
    // The lookup has no left-side node, so extracting that side gives null.
    assertNull(lookup.extractSide(IGraph.LEFTSIDE, graph));
  }
}

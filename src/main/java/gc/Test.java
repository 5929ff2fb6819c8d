/*
 * Runs a fixed sequence of self-tests and prints a numbered pass/fail report, and also drives the
 * whole rule pipeline. That pipeline parses dictionaries into a GraphStore and compiles rules into
 * two automata. It then stores the parsed input graphs under GraphStore.SOURCE, runs
 * Transducer.execute and renders the result graphs as text. expreriment reads everything from
 * fixed files under gc.test.Test.home, while execute takes it all as strings and records timings
 * in the shared info buffer.
 */
package gc;

import gc.algorithms.AutomatonFactory;
import gc.model.AutomatonGraph;
import gc.model.Rule;
import gc.parser.dict.Parser;
import gc.test.Actant;
import gc.test.Compare;
import gc.test.Dict;
import gc.test.Exists;
import gc.test.Or;
import gc.test.RightSide;
import gc.test.Sierpinski;
import gc.test.SmallGrammar;

import java.io.StringReader;
import java.util.ArrayList;

import rt.algorithm.GraphConverter;
import rt.algorithm.Transducer;
import rt.model.Environment;
import rt.model.Graph;
import rt.model.GraphDict;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.model.IO;
import rt.util.DB;

public class Test {

  public String encoding = "UTF-16";
  /**
   * execute replaces this buffer on every call, so it holds only the timings of the latest run;
   * executeTests uses its own local buffer instead.
   */
  public static StringBuffer info;

  public static void main(String args[]) {
    executeTests();
  }


  public static void executeTests() {
    StringBuffer info = new StringBuffer();
    DB.setDebug(true);
    DB.println("self test started");
    // Debug output stays off while the first five tests run and is switched back on before
    // SmallGrammar.
    DB.setDebug(false);
    boolean b = true;
    int k = 1;
    boolean passed = false;
    passed = Dict.test();
    // The label is plain concatenation, so k=1 gives "test 0001", but a k of 10 or more would give
    // "test 00010".
    info.append("test 000" + k++ + " passed " + passed + "\n");
    // The running result b stays true only if every test so far passed.
    b = b & passed;
    passed = Exists.test();
    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    passed = RightSide.test();
    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    passed = Sierpinski.test();
    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    passed = gc.test.Or.test();
    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    DB.setDebug(true);
    passed = SmallGrammar.test();
    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    passed = Compare.test();
    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    // test number 0008 is not used
    k++;
    passed = Actant.test();

    info.append("test 000" + k++ + " passed " + passed + "\n");
    b = b & passed;
    info.append("all tests completed correctly? " + b);
    // A failure appends a three-line banner after the summary so it stands out in the printed
    // report.
    if (!b) {
      info.append("\n");
      info.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n");
      info.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n");
      info.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n");
    }
    DB.setDebug(true);
    DB.prints(info.toString());
    DB.println("self test finished");
  }

  public static void expreriment() {

    DB.setDebug(true);
    String rl =
        gc.test.Test.home + "test/dict.rl";
    String in =
        "" + gc.test.Test.home + "/strs/s1.str";
    String out =
        "" + gc.test.Test.home + "/strs/d.str";
    String dict = gc.test.Test.home + "dict/lexicon2.dic";
    String dict2 = gc.test.Test.home + "dict/semanticon.dic";

    GraphStore store = new GraphStore();

    Parser.parse(dict, store);
    DB.println(dict + " nodes " + store.getGraph(store.getId("lexicon")).size());
    ((GraphDict) store.getGraph(store.getId("lexicon"))).buildHierarchy();

    Parser.parse(dict2, store);
    DB.println(dict2 + " nodes " + store.getGraph(store.getId("semanticon")).size());
    ((GraphDict) store.getGraph(store.getId("semanticon"))).buildHierarchy();

    DB.println("parse rules");


    ArrayList<gc.model.Rule> rules = gc.parser.rule.Parser.parse(rl);
    DB.println("end parse rules");

    AutomatonFactory factory = new AutomatonFactory();
    AutomatonFactory factory2 = new AutomatonFactory();
    // Each rule goes into both factories, with 0 for the first and 1 for the second, and the two
    // resulting automata are passed together to Transducer.execute.
    for (gc.model.Rule r : rules) {
      factory.insert(r, 0, store);
      factory2.insert(r, 1, store);
    }


    long t1 = System.currentTimeMillis();
    ArrayList<Graph> gs = rt.parser.graph.Parser.parse(in);
    for (Graph g : gs) {
      g.trimToSize();
      store.setGraph(GraphStore.SOURCE, g);
    }
    long t2 = System.currentTimeMillis();
    DB.println("parsing time " + (t2 - t1));
    AutomatonGraph ga = factory.getAutomaton();
    AutomatonGraph ga2 = factory2.getAutomaton();
    t1 = System.currentTimeMillis();
    ArrayList<IGraph> res = Transducer.execute(store, ga, ga2);

    StringBuffer sb = new StringBuffer();
    for (IGraph g0 : res) {
      DB.println("result " + GraphConverter.str(g0, Environment.content("dlex")));
      sb.append(GraphConverter.str(g0, Environment.content("dlex")));
    }


    IO.writeFile(out, sb);
  }



  /**
   * Takes rules, graphs and dictionaries as text, not file paths, and returns the rendered results
   * while leaving compilation and execution times in info.
   */
  public static StringBuffer execute(String rule, String graph, String dict, String content,
      String contentDict) {

    Test.info = new StringBuffer();

    long start = System.nanoTime();

    GraphStore store = new GraphStore();

    Parser.parse(new StringReader(dict), store);
    // At this point the store holds only the graphs parsed from the dictionary text, and each is
    // cast to GraphDict to build its hierarchy.
    for (String name : store.getGraphNames()) {
      ((GraphDict) store.getGraph(name)).buildHierarchy();
    }
    DB.println("dicts " + store.getGraphNames());
    ArrayList<gc.model.Rule> rules = gc.parser.rule.Parser.parse(new StringReader(rule));

    AutomatonFactory factory = new AutomatonFactory();
    AutomatonFactory factory2 = new AutomatonFactory();
    for (gc.model.Rule r : rules) {
      factory.insert(r, 0, store);
      factory2.insert(r, 1, store);
    }


    ArrayList<Graph> gs = rt.parser.graph.Parser.parse(new StringReader(graph));
    for (Graph g : gs) {
      g.trimToSize();
      store.setGraph(GraphStore.SOURCE, g);
    }
    long startEx = System.nanoTime();
    info.append("compilation time: ");
    // Nanoseconds are rounded to microseconds and then divided into seconds; for example,
    // 2,500,000,000 ns becomes 2,500,000 µs and is reported as 2.5.
    info.append(Math.round((startEx - start) / 1000f) / 1000000f);

    AutomatonGraph ga = factory.getAutomaton();
    AutomatonGraph ga2 = factory2.getAutomaton();

    // The clock restarts after getAutomaton, so the time to build the automata counts toward
    // neither reported figure.
    long startTr = System.nanoTime();
    ArrayList<IGraph> res = Transducer.execute(store, ga, ga2);
    long end = System.nanoTime();
    info.append(" execution time: ");
    info.append(Math.round((end - startTr) / 1000f) / 1000000f);
    StringBuffer sb = new StringBuffer();
    for (IGraph g0 : res) {
      // Null entries in the result list are skipped instead of being rendered.
      if (g0 == null) {
        continue;
      }
      String str = GraphConverter.str(g0, Environment.content(contentDict), content).toString();
      sb.append(str);
    }
    return sb;
  }

}

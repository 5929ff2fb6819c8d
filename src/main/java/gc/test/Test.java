/*
 * Shared helpers for the reference tests, all resolving paths under home. loadAndParseRules
 * compiles a rule file into a left and a right automaton, and loadSourceGraph puts parsed graphs
 * into the store's SOURCE slot. loadGraph returns the first graph in a file, or null if the file
 * holds none. compare decides whether two graphs match by turning one into a rule and matching it
 * against the other.
 */
package gc.test;

import gc.algorithms.AutomatonFactory;
import gc.model.AutomatonGraph;
import gc.model.ContentExpression;
import gc.model.InstanceGraph;
import gc.model.Rule;
import gc.parser.rule.Parser;

import java.util.ArrayList;
import java.util.Iterator;

import rt.algorithm.Matcher;
import rt.algorithm.Transducer;
import rt.model.Graph;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.util.DB;

public class Test {

  public static String home = "gtc/";

  /**
   * Holds the left-side and right-side automata compiled from the same rule list.
   */
  public static class Automata {
    AutomatonGraph al;
    AutomatonGraph ar;
  }
  
  public static Automata loadAndParseRules(String p, GraphStore gs) {
    
    DB.println("load and parse rules " + p);
    
    ArrayList<Rule> rules = Parser.parse(p);
    
    AutomatonFactory factory_left = new AutomatonFactory();
    AutomatonFactory factory_right = new AutomatonFactory();
    
    Iterator<Rule> iter = rules.iterator();
    
    // Every rule goes into both factories, so the two automata always cover the same rule set.
    while (iter.hasNext()) {
      Rule rule = iter.next();
      // 0 builds the left-side automaton, 1 the right-side one
      factory_left.insert(rule, 0, gs);
      factory_right.insert(rule, 1, gs);
    }
    
    Automata a = new Automata();
    
    a.al = factory_left.getAutomaton();
    a.ar = factory_right.getAutomaton();    
    
    return a;
  }
  
  public static void loadSourceGraph(GraphStore gs, String p) {
    ArrayList<Graph> raw_g = rt.parser.graph.Parser.parse(p);
    Iterator<Graph> iter = raw_g.iterator();
    while (iter.hasNext()) {
      Graph g = iter.next();
      g.trimToSize();
      gs.setGraph(GraphStore.SOURCE, g);
    }

  }
  
  /**
   * Only the first graph in the file is returned; if the file holds no graph the result is null.
   */
  public static Graph loadGraph(String p) {
    ArrayList<Graph> raw_g = rt.parser.graph.Parser.parse(p);
    Iterator<Graph> iter = raw_g.iterator();
    if (iter.hasNext()) {
      Graph g = iter.next();
      g.trimToSize();
      return g;
    }
    return null;
  }
  
  /**
   * Unequal node counts return false at once. Otherwise g2 is copied into the left side of a new
   * rule, keeping each node's type and content and every outgoing edge. That rule is compiled and
   * matched against g1, placed as the source in a fresh store, and the final states of all matches
   * are counted.
   */
  public static boolean compare(IGraph g1, Graph g2) {
    
    g1.buildIn();
    g2.buildIn();
    
    if (g1.size() != g2.size()) {
      return false;
    }
    
    Rule r = new Rule();
    ContentExpression ce = new ContentExpression();
    r.setLeft(ce);
    
    for (int i = 0; i < g2.size(); i++) {
      r.getGraph().createNode(g2.getType(i));
      r.getGraph().setContent(i, g2.getContent(i));
      ce.addNode(i);
    }
    
    for (int i = 0; i < g2.size(); i++) {
      int[] topo = g2.getOut(i);
      if (topo != null) {
        // topo[0] holds the edge count and topo[1..topo[0]] the targets: {2, 5, 7} adds edges i→5
        // and i→7.
        for (int a = 1; a <= topo[0]; a++) {
          r.getGraph().createEdge(i, topo[a]);
        }
      }
    }
    
    AutomatonFactory af = new AutomatonFactory();
    GraphStore gs = new GraphStore();
    gs.setGraph(GraphStore.SOURCE, g1);
    af.insert(r, 0, gs);
    Automata a = new Automata();
    a.al = af.getAutomaton();
    
    Transducer.Cluster cluster = new Transducer.Cluster();
    Matcher m = new Matcher();
    m.init(a.al, gs, cluster);
    ArrayList<InstanceGraph> instances = m.match(0, gs, cluster);
    int instance_count = 0;
    Iterator<InstanceGraph> iter = instances.iterator();
    while (iter.hasNext()) {
      InstanceGraph instance = iter.next();
      instance_count += instance.getFinalStates().size();
    }
    // The graphs count as equal only when exactly one match is found; zero matches or two or more
    // give false.
    if (instance_count == 1)
      return true;
    
    return false;
  }

}

/*
 * Runs reference case 0005. It compiles the rules before loading the source graph, runs the
 * transducer and renders each result with the "sem" content. The pass check compares only node
 * counts: the test returns true as soon as a result has as many nodes as ref.str.
 */
package gc.test;

import java.util.ArrayList;
import java.util.Iterator;

import rt.algorithm.GraphConverter;
import rt.algorithm.Transducer;
import rt.model.Environment;
import rt.model.Graph;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.model.IO;

public class Or {

  public static String path = Test.home + "ref/0005_or/";

  public static boolean test() {
    boolean success = false;
    
    try {
      GraphStore gs = new GraphStore();
      
      Test.Automata a = Test.loadAndParseRules(path + "rules.rl", gs);

      Test.loadSourceGraph(gs, path + "source.str");
      
      ArrayList<IGraph> results = Transducer.execute(gs, a.al, a.ar);

      String testcasePath = path  + "ref.str";
      String resultPath = path  + "result.str";
      
      Graph testcase = Test.loadGraph(testcasePath);
      StringBuffer sb = new StringBuffer();
      Iterator<IGraph> iter = results.iterator();
      while (iter.hasNext()) {
        IGraph g = iter.next();
        sb.setLength(0);
        sb.append(GraphConverter.str(g, Environment.content("sem")));
        IO.writeFile(resultPath, sb);
        Graph result = Test.loadGraph(resultPath);

        //check node count only now...
        if (result.size() == testcase.size()) 
          return true;
        // success stays false inside this loop, so a count mismatch always breaks here, and no
        // result after the first is checked.
        if (!success)
          break;
      }
      
      return success;

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Returns a fixed label. It is an instance method, while the static test() never calls it.
   */
  public String getDescription () {
    return "uses complex or statement";
  }
  
}

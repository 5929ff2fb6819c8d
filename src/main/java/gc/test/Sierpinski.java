/*
 * Runs reference case 0004. It loads sierpinski_5.str as the source graph and expects the
 * transducer output to match sierpinski_6.str. Results are rendered with the "slex" content, and
 * any exception yields false.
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
import rt.util.DB;

public class Sierpinski {

  public static String path = Test.home + "ref/0004_sierpinski/";

  public static boolean test() {
    boolean success = false;
    
    try {
      GraphStore gs = new GraphStore();
      Test.Automata a = Test.loadAndParseRules(path + "rules.rl", gs);
      Test.loadSourceGraph(gs, path + "sierpinski_5.str"); 
      // The store is fully built before garbage collection is requested, so the timed run below
      // starts after that request.
      System.gc();
      // Turns debug output on, so the "exec start" and "exec end" lines around the transducer call
      // are printed.
      DB.setDebug(true);
      DB.println("exec start ");
      ArrayList<IGraph> results = Transducer.execute(gs, a.al, a.ar);
      DB.println("exec end ");
      String testcasePath = path  + "sierpinski_6.str";
      String resultPath = path  + "result.str";
      
      Graph testcase = Test.loadGraph(testcasePath);
      StringBuffer sb = new StringBuffer();
      Iterator<IGraph> iter = results.iterator();
      while (iter.hasNext()) {
        IGraph g = iter.next();
        sb.setLength(0);
        sb.append(GraphConverter.str(g, Environment.content("slex")));
        IO.writeFile(resultPath, sb);
        Graph result = Test.loadGraph(resultPath);
        // The first result that differs from sierpinski_6.str ends the loop; with no results the
        // test returns false.
        success = Test.compare(result, testcase);
        if (!success)
          break;
      }
      
      return success;

    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
  
}

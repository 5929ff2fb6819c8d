/*
 * Runs reference case 0003. It compiles the rules, loads the source graph and runs the transducer.
 * Each result is rendered with the "sem" content, written out, read back and compared with
 * ref.str.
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

public class RightSide {

  public static String path = Test.home + "ref/0003_rightside/";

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
      // Each pass overwrites result.str. The first result that differs ends the loop, and an empty
      // result list returns false.
      while (iter.hasNext()) {
        IGraph g = iter.next();
        sb.setLength(0);
        sb.append(GraphConverter.str(g, Environment.content("sem")));
        IO.writeFile(resultPath, sb);
        Graph result = Test.loadGraph(resultPath);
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

/*
 * Runs reference case 0009. It loads the source graph and the lexicon dictionary into one
 * GraphStore, builds the lexicon hierarchy, compiles the rules into left and right automata and
 * runs the transducer. Each result is rendered with the "dlex" content and compared with ref.str.
 * Any exception prints its stack trace and makes the test return false.
 */
package gc.test;

import gc.parser.dict.Parser;

import java.util.ArrayList;
import java.util.Iterator;

import rt.algorithm.GraphConverter;
import rt.algorithm.Transducer;
import rt.model.Environment;
import rt.model.Graph;
import rt.model.GraphDict;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.model.IO;

public class Actant  {

  public static String path = Test.home + "ref/0009_actant/";

  public static boolean test() {
    boolean success = false;
    
    try {
      GraphStore gs = new GraphStore();
      Test.loadSourceGraph(gs, path + "source.str");
      Parser.parse(path + "/lexicon.lex", gs);
      // The dictionary parser registers the graph under the name "lexicon", and the cast relies on
      // that graph being a GraphDict.
      GraphDict lexicon = (GraphDict) gs.getGraph(gs.getId("lexicon"));
      lexicon.buildHierarchy();
      // The rules are compiled against gs, which by this point holds both the source graph and the
      // lexicon.
      Test.Automata a = Test.loadAndParseRules(path + "rules.rl", gs);

      ArrayList<IGraph> results = Transducer.execute(gs, a.al, a.ar);

      String testcasePath = path  + "ref.str";
      String resultPath = path  + "result.str";
      
      Graph testcase = Test.loadGraph(testcasePath);
      StringBuffer sb = new StringBuffer();
      Iterator<IGraph> iter = results.iterator();
      // Each result is written alone and read back, so every one is compared with ref.str. The
      // first mismatch stops the loop, and with no results the method returns false.
      while (iter.hasNext()) {
        IGraph g = iter.next();
        sb.setLength(0);
        sb.append(GraphConverter.str(g, Environment.content("dlex")));
        // result.str is overwritten for each result, so afterwards it holds the last result
        // written.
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

/*
 * Runs reference case 0006. It loads the source graph, parses semanticon.dic and lexicon2.dic and
 * builds each dictionary's hierarchy. It then compiles the rules against the filled store, runs
 * the transducer and checks every result against ref.str.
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

public class SmallGrammar {

  public static String path = Test.home + "ref/0006_small_grammar/";

  public static boolean test() {
    boolean success = false;

    try {
      GraphStore gs = new GraphStore();
      Test.loadSourceGraph(gs, path + "source.str");
      Parser.parse(path + "/semanticon.dic", gs);
      GraphDict semanticon = (GraphDict) gs.getGraph(gs.getId("semanticon"));
      semanticon.buildHierarchy();
      // lexicon2.dic yields a graph named "lexicon", which the next line fetches by that name.
      Parser.parse(path + "/lexicon2.dic", gs);
      GraphDict lexicon = (GraphDict) gs.getGraph(gs.getId("lexicon"));
      lexicon.buildHierarchy();
      // Rules are compiled after both dictionaries are in gs, because the compiler receives gs.
      Test.Automata a = Test.loadAndParseRules(path + "rules.rl", gs);
      ArrayList<IGraph> results = Transducer.execute(gs, a.al, a.ar);
      String testcasePath = path + "ref.str";
      String resultPath = path + "result.str";
      Graph testcase = Test.loadGraph(testcasePath);
      StringBuffer sb = new StringBuffer();
      Iterator<IGraph> iter = results.iterator();
      // Output is rendered with the "dlex" content. Each written file holds one result; the
      // first mismatch with ref.str ends the loop, and with no results the method returns false.
      while (iter.hasNext()) {
        IGraph g = iter.next();
        sb.setLength(0);
        sb.append(GraphConverter.str(g, Environment.content("dlex")));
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

/*
 * Offers a static mapping from a hierarchic graph that builds the target's incoming lists and
 * visits each node of exactly NODE type.
 */
package rt.algorithm;

import rt.model.Graph;
import rt.model.IGraph;

public class Mapper {

	public static IGraph hierarchial2directed(IGraph target) {
		
		Graph t = new Graph(target.size());
		target.buildIn();
		for (int i=0;i<target.size();i++) {
			if (target.getType(i) != IGraph.NODE) 
				continue;
			int[] out = target.getOut(i);
			for (int j=1;j<=out[0];j++) {
			}
		}
		return null; 
	}
}

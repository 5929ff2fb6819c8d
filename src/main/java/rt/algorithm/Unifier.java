package rt.algorithm;

import java.util.HashMap;
import java.util.Map;

import rt.model.CorrGraph;
import rt.model.GraphD;
import rt.model.IGraph;

/**
 * unify the correspondences of intermediate or final target graphs
 */
public class Unifier {
	/**
	 * merges the correspondences of all clusters into the first one and
	 * unifies the target graph with them
	 * 
	 * @param clusters
	 * @param source
	 * @param target
	 * @return the merged correspondences
	 */
	public static final CorrGraph unify(
			final Transducer.Cluster[] clusters, final IGraph source, final IGraph target) {
		// In-edges are built first because merging reads target.getIn.
		target.buildIn();
		// Correspondences are merged into clusters[0].corr in place, so clusters must hold at
		// least one entry.
		for (int i = 1; i < clusters.length; i++) {
			clusters[0].corr.add(clusters[i].corr);
		}

		unify((GraphD) target,
				clusters[0].corr);
		return clusters[0].corr;
	}

	/**
	 * unify those correspondences that need to be unified
	 * 
	 * @param target
	 * @param corr
	 */
	private static void unify(final GraphD target, final CorrGraph corr) {
		for (final Map.Entry<IGraph, HashMap<Integer, CorrGraph.Out>> nid : corr
				.getFastNid().entrySet()) {
			final IGraph nidGraph = nid.getKey();
			for (final Map.Entry<Integer, CorrGraph.Out> res : nid.getValue().entrySet()) {
				// get the content
				final Integer val = res.getKey();
				final CorrGraph.Out o = res.getValue();
				// copy all the edges into one node
				final int id = o.get(0);
				for (int i = 1; i < o.size; i++) {
					final int del = o.out[i];
					// reassign del's outgoing edges to id
					final int[] outs = target.getOut(del);
					if (outs != null) {
						for (int k = 1; k <= outs[0]; k++) {
							target.createEdge(id, outs[k]);
						}
					}
					// for all ingoing edges update the edge with id
					final int[] ins = target.getIn(del);
					if (ins != null) {
						for (int k = 1; k <= ins[0]; k++) {
							final int[] out = target.getOut(ins[k]);
							if (out != null) {
								for (int j = 1; j <= out[0]; j++) {
									if (out[j] == del) {
										out[j] = id;
									}
								}
							}
						}
					}
					// remove del
					target.setType(del, IGraph.DELETED);
					corr.removeEdge(val, nidGraph, del, target);
				}

			}
		}

	}

}

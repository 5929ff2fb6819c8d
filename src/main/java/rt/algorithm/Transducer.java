package rt.algorithm;

import gc.model.AutomatonGraph;
import gc.model.InstanceGraph;

import java.util.ArrayList;

import rt.model.CorrGraph;
import rt.model.Graph;
import rt.model.GraphStore;
import rt.model.IGraph;

/**
 * transduces a graph into another graph
 */
public class Transducer {

	/**
	 * executes the transduction of the source graph with an automaton
	 * 
	 * @param store
	 * @param automaton
	 * @param target
	 * @return the target graph
	 */
	public static ArrayList<IGraph> execute(final GraphStore store,
			final AutomatonGraph automaton, final AutomatonGraph target) {
		// Only graph 0 of the store is the source.
		final IGraph source = store
				.getGraph(GraphStore.SOURCE);
		source.buildIn();
		target.buildIn();
		automaton.buildIn();
		Cluster cluster = new Cluster();
		final Matcher match = new Matcher();
		match.init(automaton, store, cluster);
		// There are at most two rounds, each passed to match as its level. A round with no final
		// state stops the loop and keeps the previous cluster.
		for (int i = 0; i < 2; i++) {
			// Graph 0 is reset to the source before each round.
			store.setGraph(GraphStore.SOURCE, source);
	
			final ArrayList<InstanceGraph> instances = match.match(i,
					store, cluster);
			int finished = 0;
			for (final InstanceGraph instance : instances) {
				if (instance.getFinalStates().size() > 0) {
					finished++;
					break;
				}
			}
			// stop when no instance reached a final state
			if (finished == 0) {
				break;
			}
			cluster = build(
					(Graph) store
							.getGraph(GraphStore.SOURCE)
					, store, cluster, automaton, instances, target);
		}
		final ArrayList<IGraph> res = new ArrayList<IGraph>();

		// If the first round finds no final state, cluster is still the initial one and the list
		// holds a single null target.
		res.add(cluster.target);
		return res;

	}

	/**
	 * builds the target graph from the context of the matching
	 * 
	 * @param source
	 * @param store
	 * @param cluster
	 * @param automaton
	 * @param instances
	 * @param target
	 * @return the cluster with the target graph and its correspondences
	 */
	private static Cluster build(final Graph source,
			final GraphStore store, final Cluster cluster,
			final AutomatonGraph automaton,
			final ArrayList<InstanceGraph> instances,
			final AutomatonGraph target) {
		final Builder builder = new Builder();

		final Cluster[] clusters = builder.build(automaton,
				target, source, cluster, instances, store);
		// get the corr unifier
		final Cluster clus2 = new Cluster();
		clus2.corr = Unifier.unify(clusters, source,
				builder.m_target);
		clus2.target = builder.m_target;
		return clus2;
	}

	

	/**
	 * Pairs a target graph with its correspondences; both are null until build sets them.
	 */
	public static final class Cluster {

		public IGraph target;
		public CorrGraph corr;
	}
}

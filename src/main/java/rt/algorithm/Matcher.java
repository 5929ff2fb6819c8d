package rt.algorithm;

import gc.model.AutomatonGraph;
import gc.model.InstanceGraph;

import java.util.ArrayList;

import rt.model.CorrGraph;
import rt.model.GraphStore;
import rt.model.IGraph;

public final class Matcher {

    /**
     * Number of matcher threads.
     */
    public static int threads = 8;


    /**
     * Sized from threads when the Matcher is built. threads must not grow afterwards, since match
     * indexes this array up to Matcher.threads.
     */
    MatcherThread[] thread = new MatcherThread[threads];

    /**
     * Index of the next source node to hand out to the matcher threads.
     */
    public int m_nodes;

    public GraphStore m_source;
    public IGraph m_target;
    public AutomatonGraph m_automaton;
    public CorrGraph m_corr;
    public int m_level = 0;

    /**
     * Resets the node counter and sets the automaton to match with.
     */
    public final void init(AutomatonGraph aut, GraphStore source, Transducer.Cluster cluster) {
        m_nodes = 0;
        m_automaton = aut;
    }

    public final ArrayList<InstanceGraph> match(int level, GraphStore source, Transducer.Cluster cluster) {
        m_source = source;
        m_target = cluster.target;
        m_corr = cluster.corr;
        m_level = level;
        for (int ti = 0; ti < Matcher.threads; ti++) {
            if (thread[ti] == null)
                thread[ti] = new MatcherThread(this);
            else {
                // A Thread can be started only once, so each run gets a new one. It takes over the
                // previous thread's instance graph after that graph's final states are cleared.
                MatcherThread mt = new MatcherThread(this);
                mt.m_instances = thread[ti].m_instances;
                thread[ti].m_instances.getFinalStates().clear();
                thread[ti] = mt;
            }
            thread[ti].start();
        }

        // All workers finish before results are read; an interrupted join is printed and skipped.
        for (Thread t : thread)
            try {
                t.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

        ArrayList<InstanceGraph> arr = new ArrayList<InstanceGraph>();
        for (MatcherThread t : thread) {
            arr.add(t.getInstances());
        }
        return arr;
    }


    /**
     * Synchronized method for handing out nodes for matching. Fills the array with the next
     * node ids; if fewer nodes remain than the array holds, the end is marked with -1.
     */
    public final synchronized void getNode(int[] nodes) {
        // Only graph 0 of the source is handed out, and init must reset m_nodes before a new run.
        // With size 10, m_nodes 8 and a 4-slot array, this yields 8, 9, -1 and leaves m_nodes at
        // 10.
        int index = 0;
        int size = m_source.getGraph(GraphStore.SOURCE).size();
        while (m_nodes < size) {
            nodes[index] = m_nodes;
            m_nodes++;
            index++;
            if (index >= nodes.length)
                break;
        }
        if (index < nodes.length)
            nodes[index] = -1;
    }
}

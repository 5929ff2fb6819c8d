/*
 * Builds target and correspondence graphs in parallel from a list of instances. build stores the
 * two automata, the source graph and the instances, indexes the right automaton's final states by
 * content, then starts a fixed number of BuilderThread workers and joins them all. Workers draw
 * instances through the synchronized getInstances, so each instance goes to one worker. Each
 * worker's target part and correspondence graph then become one Cluster of the result, in thread
 * order.
 */
package rt.algorithm;

import gc.model.AutomatonGraph;
import gc.model.InstanceGraph;

import java.util.ArrayList;
import java.util.Hashtable;

import rt.model.CorrGraph;
import rt.model.Graph;
import rt.model.GraphD;
import rt.model.GraphStore;
import rt.model.IGraph;

public final class Builder {
	
	/**
	 * Read when m_target is initialised and again in build to size the worker and result arrays,
	 * so both should see the same value.
	 */
	public static int threads = 8;
	
	public IGraph m_source;
	
	public GraphStore m_store;
	
	public GraphD m_target = new GraphD(threads);
	
	public AutomatonGraph m_automatonLeft;
	public AutomatonGraph m_automatonRight;
	
	public ArrayList<InstanceGraph> m_instances;
	
	/**
	 * Filled in build before any worker starts; if two final states share a content, the one
	 * iterated later overwrites the earlier.
	 */
	public Hashtable<Integer, Integer> rule2final = new Hashtable<Integer, Integer>();
	
	private int nextInstance = 0;
	private int nextPart = -1;
	
	public static class Results {
		IGraph target;
		CorrGraph corr;
	}
	
	public static class Work {
		InstanceGraph instance;
		int what;
		
		@Override
		public String toString() {
			return "" + what;
		}
	}
	
	public final Transducer.Cluster[] build(
			AutomatonGraph automatonLeft, AutomatonGraph automatonRight,
			Graph source, Transducer.Cluster cluster,
			ArrayList<InstanceGraph> instances,
			GraphStore graphs) {
		
		m_source = source;
		m_store = graphs;
		
		// store automaton
		m_automatonLeft = automatonLeft;
		m_automatonRight = automatonRight;
		
		// store instances
		m_instances = instances;
		
		// cache final states of right automaton
		for(int f: m_automatonRight.getFinalStates()) {
			int content = m_automatonRight.getContent(f);
			rule2final.put(content, f);
		}
		
		// A supplied target replaces the fresh GraphD, and worker i is handed its part i, so that
		// worker neither creates nor registers a part of its own.
		if(cluster.target != null) {
			m_target = (GraphD) cluster.target;
		}
		
		BuilderThread[] builderThreads = new BuilderThread[threads];
		for(int i=0; i<threads; i++) {
			builderThreads[i] = new BuilderThread(this);
			
			if(cluster.target != null)
				builderThreads[i].m_target = ((GraphD) cluster.target).parts[i];
			
			builderThreads[i].start();
		}
		for(Thread t: builderThreads) {
			try {
				t.join();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		Transducer.Cluster[] res = new Transducer.Cluster[threads];
		int index = 0;
		for(BuilderThread t: builderThreads) {
			res[index] = new Transducer.Cluster();
			res[index].corr = t.m_corrG;
			res[index].target = t.m_target;
			index++;
		}
		
		return res;
	}
	
	/**
	 * Advances the cursor before reading it, from part -1 of the first instance, and returns null
	 * once no instance is left. It shares nextInstance with getInstances.
	 */
	public final synchronized Work getWork(Work work) {
		
		// With instance 0 holding two final states, calls return its parts 0 and 1; the third call
		// raises nextPart to 2, the loop sees 2 <= 2, moves to instance 1 part 0, and skips any
		// instance without final states the same way.
		do {
			if(nextInstance >= 0 && m_instances.size() > nextInstance && m_instances.get(nextInstance).getFinalStates().size() >= nextPart + 1)
				nextPart++;
			else {
				nextInstance++;
				nextPart = 0;
			}
		} while(m_instances.size() > nextInstance && m_instances.get(nextInstance).getFinalStates().size() <= nextPart);
		
		if(m_instances.size() > nextInstance) {
			work.instance = m_instances.get(nextInstance);
			work.what = m_instances.get(nextInstance).getFinalStates().get(nextPart);
			return work;
		}
		
		return null;
	}
	
	public final synchronized InstanceGraph getInstances() {
		// The check and the post-increment happen under the monitor, so concurrent workers never
		// receive the same instance.
		if(m_instances.size() > nextInstance)
			return m_instances.get(nextInstance++);
		else
			return null;
	}
}

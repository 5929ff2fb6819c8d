/*
 * Worker that takes instances from the shared Builder until none are left. For each final state of
 * an instance, it finds the right-automaton final state cached for the rule alternative used, then
 * follows incoming transitions backwards, creating target nodes and edges and pairing
 * correspondence halves into edges between the source graph and this worker's part. Variable
 * bindings, state-to-node mappings and pending correspondences live only for one final state and
 * are cleared after its walk. The part is created on the first instance unless build assigned one.
 */
package rt.algorithm;

import gc.model.AutomatonGraph;
import gc.model.InstanceGraph;

import java.util.Hashtable;

import rt.model.CorrGraph;
import rt.model.Environment;
import rt.model.GraphP;
import rt.model.IGraph;
import rt.util.DB;

public class BuilderThread extends Thread {

	Builder m_b;

	/**
	 * These three maps are keyed by variable content, right-automaton state and correspondence
	 * state respectively, and are emptied after each final state.
	 */
	final Hashtable<Integer, Integer> m_vars = new Hashtable<Integer, Integer>();
	final Hashtable<Integer, Integer> m_state2node = new Hashtable<Integer, Integer>();
	final Hashtable<Integer, Corr> m_corr = new Hashtable<Integer, Corr>();

	public GraphP m_target;
	public CorrGraph m_corrG = new CorrGraph();

	InstanceGraph instances;
	
	public BuilderThread(Builder b) {
		m_b = b;
	}

	@Override
	public void run() {
		
		while(true) {
			
			instances = m_b.getInstances();
			if(instances == null)
				break;

			if(m_target == null) {
				// Created only once, sized from the first instance taken, and reused for every
				// later instance this worker handles.
				m_target = new GraphP(instances.size() * 2);
				m_b.m_target.register(m_target);
			}

			for(int finalState: instances.getFinalStates()) {

				// get alternative rule used
				int alternative = m_b.m_automatonLeft.getContent(
						instances.getState(finalState));

				// find mark on right side of final state
				int rightFinal = m_b.rule2final.get(alternative);
				
				int[] leftStart;
				while((leftStart = m_b.m_automatonRight.getIn(rightFinal)) != null) {
					
					// Moves to the state at index 1 of the incoming transition; the walk ends when
					// getIn returns null.
					rightFinal = leftStart[1];
					
					// is left or right a variable?
					if((m_b.m_automatonRight.getType(rightFinal) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
						
						if(m_b.m_automatonRight.getOperation(rightFinal) == AutomatonGraph.BIND_IN) {
							
							// Keyed by the variable-typed state so both halves meet in one Corr.
							// Whichever half arrives second emits the edge. Operation 1 supplies
							// the source and 2 the target; the branch below mirrors this.
							Corr corr = m_corr.get(rightFinal);
							if(corr == null) {
								corr = new Corr();
								m_corr.put(rightFinal, corr);
							}
							corr.source = instances.getValueOfVarName(
									finalState, m_b.m_automatonRight.getContent(m_b.m_automatonRight.getInc(rightFinal)),
									m_b.m_automatonLeft);
							
							if(corr.target != -1)
								createCorr(corr);
							
						} else if(m_b.m_automatonRight.getOperation(rightFinal) == AutomatonGraph.BIND_OUT) {
							
							Corr corr = m_corr.get(rightFinal);
							if(corr == null) {
								corr = new Corr();
								m_corr.put(rightFinal, corr);
							}
							corr.target = getOrCreateNode(m_b.m_automatonRight.getInc(rightFinal));
						
							if(corr.source != -1)
								createCorr(corr);
							
						} else {
							DB.println("state not covered 1");
						}
					} else if((m_b.m_automatonRight.getType(m_b.m_automatonRight.getInc(rightFinal)) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
						
						// Here the neighbour getInc(rightFinal) is the correspondence state and
						// keys the Corr, with the roles of BIND_IN and BIND_OUT swapped against
						// the branch above.
						if(m_b.m_automatonRight.getOperation(rightFinal) == AutomatonGraph.BIND_IN) {
							
							Corr corr = m_corr.get(m_b.m_automatonRight.getInc(rightFinal));
							if(corr == null) {
								corr = new Corr();
								m_corr.put(m_b.m_automatonRight.getInc(rightFinal), corr);
							}
							corr.target = getOrCreateNode(rightFinal);
							
							if(corr.source != -1)
								createCorr(corr);
							
						} else if(m_b.m_automatonRight.getOperation(rightFinal) == AutomatonGraph.BIND_OUT) {
							
							Corr corr = m_corr.get(m_b.m_automatonRight.getInc(rightFinal));
							if(corr == null) {
								corr = new Corr();
								m_corr.put(m_b.m_automatonRight.getInc(rightFinal), corr);
							}
							corr.source = instances.getValueOfVarName(
									finalState,
									m_b.m_automatonRight.getContent(rightFinal), m_b.m_automatonLeft);
							
							if(corr.target != -1)
								createCorr(corr);
						}
						
					} else {
						
						// The operation sets the edge direction. Any other operation creates the
						// nodes but no edge. A context node may lie in another thread's part, so
						// edges go through the shared target, which finds the source's part.
						int inc = getOrCreateNode(rightFinal, finalState);
						int outc = getOrCreateNode(m_b.m_automatonRight.getInc(rightFinal), finalState);

						if(m_b.m_automatonRight.getOperation(rightFinal) == AutomatonGraph.BIND_IN) {
							m_b.m_target.createEdge(inc, outc);
						} else if(m_b.m_automatonRight.getOperation(rightFinal) == AutomatonGraph.BIND_OUT) {
							m_b.m_target.createEdge(outc, inc);
						}
					}
				}

				// Clearing here means nodes are shared only within one final state's walk, and a
				// Corr with only one half set is dropped.
				m_vars.clear();
				m_state2node.clear();
				m_corr.clear();
			}
		}
	}

	private final void createCorr(Corr corr) {
		// The source end is a node of the builder's source graph, the target end a node of this
		// worker's part.
		m_corrG.createEdge(corr.source, m_b.m_source, corr.target, m_target);
	}

	class Corr {
		int source = -1;
		int target = -1;

		@Override
		public String toString() {
			return "s " + source + " t " + target;
		}
	}

	/**
	 * With instance -1 the constant lookup for left-side variables is skipped; context variables
	 * still pass -1 to getValueOfVarName.
	 */
	private final int getOrCreateNode(int node) {
		return getOrCreateNode(node, -1);
	}

	private final int getOrCreateNode(int node, int instance) {

		// Each variable is bound to at most one node per final state, except context variables,
		// which are never stored in m_vars.
		if(m_b.m_automatonRight.isVariable(node)) {

			// create constant node if variable is in target (check previous nodes)
			if((m_b.m_automatonRight.getType(node) & IGraph.SIDE_MASK) == IGraph.LEFTSIDE &&
					m_vars.get(m_b.m_automatonRight.getContent(node)) == null &&
					instance != -1) {

				// get value of var
				int value = instances.getContentByVarNameForVar(instance,
						m_b.m_automatonRight.getContent(node), m_b.m_automatonLeft, m_b.m_store);
				// A value of -1 only logs and falls through, so the variable then gets a plain
				// typed node, or its looked-up value if it is a context variable.
				if(value != -1) {
					int newNode = m_target.createNode();
					m_target.setContent(newNode, value);
					m_target.setType(newNode, m_b.m_automatonRight.getType(node));
					m_vars.put(m_b.m_automatonRight.getContent(node), newNode);
					return newNode;
				} else {
					DB.println("builder -- problem " + m_b.m_automatonRight.getType(node) + " " + Environment.getValue(m_b.m_automatonRight.getContent(node)));
				}
			}

			if(m_vars.get(m_b.m_automatonRight.getContent(node)) == null) {
				// check if the value must be only emitted, not produced
				if((m_b.m_automatonRight.getType(node) & IGraph.CONTEXT) == IGraph.CONTEXT) {
					return instances.getValueOfVarName(
							instance,
							m_b.m_automatonRight.getContent(node), m_b.m_automatonLeft);

				} else {
					int newNode = m_target.createNode(m_b.m_automatonRight.getType(node));
					m_vars.put(m_b.m_automatonRight.getContent(node), newNode);
					return newNode;
				}
			} else
				return m_vars.get(m_b.m_automatonRight.getContent(node));
		} else {

			// Non-variable states map one-to-one to new target nodes within a final state, copying
			// the state's type and content.
			if(m_state2node.get(node) == null) {
				int newNode = m_target.createNode(m_b.m_automatonRight.getType(node));
				m_target.setContent(newNode, m_b.m_automatonRight.getContent(node));
				m_state2node.put(node, newNode);
				return newNode;
			} else
				return m_state2node.get(node);
		}
	}
}

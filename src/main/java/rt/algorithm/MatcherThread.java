package rt.algorithm;

import gc.model.AutomatonGraph;
import gc.model.InstanceGraph;

import java.util.Stack;

import rt.model.CorrGraph;
import rt.model.GraphDict;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.util.DB;

/**
 * match the graph
 */
public final class MatcherThread extends Thread {
	final Matcher m_matcher;
	final GraphStore store;
	final AutomatonGraph automaton;
	public InstanceGraph m_instances = new InstanceGraph();
	int threadId;
	static int threadCount = 0;

	public static final int instanceNode = 0;
	public static final int automatonNode = 1;
	/**
	 * Pending work is kept as a LIFO stack, so matching runs depth first. match2 drains it, and
	 * exists swaps in a fresh one.
	 */
	Stack<Continuation> cont = new Stack<Continuation>();

	private static final int MAX = 50;

	public MatcherThread(final Matcher m_matcher) {
		this.m_matcher = m_matcher;
		this.store = m_matcher.m_source;
		this.automaton = m_matcher.m_automaton;
		threadId = threadCount++;
	}

	public void run() {
		if (m_matcher.m_level == 0) {
			startFromRoot();
		} else {
			startFromContinue();
		}
	}

	/**
	 * start form the continuation nodes
	 */
	private void startFromContinue() {
		// One object serves every continue node. It sits on top of the stack, so match2 pops it
		// before the next pass overwrites its fields.
		final Continuation c = new Continuation();
		for (int i : m_instances.getContinue()) {
			// Each continue node records the state to resume and, as its predecessor, the instance.
			c.instance = m_instances.getPrevious(i);
			c.state = m_instances.getState(i);
			cont.add(c);
			match2();
		}
	}

	/**
	 * start the matching form all root nodes
	 */
	protected void startFromRoot() {
		// getNode fills this in batches of MAX. A negative entry ends the whole run, so the node
		// stream must end with one or this loop never returns.
		final int[] nodes = new int[MAX];
		while (true) {
			m_matcher.getNode(nodes);
			for (int n : nodes) {
				// a negative node marks the end of the nodes to match
				if (n < 0) {
					return;
				}
				for (final int r : m_matcher.m_automaton.getRoots()) {
					final IGraph rootGraph = store.getGraph(automaton
							.getGraph(r));
					// A constant root starts only on nodes with the same content; a variable root
					// starts on every node.
					if (!m_matcher.m_automaton.isVariable(r)) {
						if (m_matcher.m_automaton.getContent(r) == rootGraph
								.getContent(n)) {
							createStartInstances(n, r, rootGraph);
							match2();
						}
					} else {
						createStartInstances(n, r, rootGraph);
						match2();
					}
				}
			}
		}
	}

	/**
	 * on start the automaton roots states are the current state so we need to
	 * load the instances of the states that comes after them
	 * 
	 * @param n
	 *            the node of the source graph
	 * @param r
	 *            the root state of the automaton
	 * @param rootGraph
	 *            the graph of the root state
	 */
	private void createStartInstances(final int n, final int r,
			final IGraph rootGraph) {
		// take as current the root state and create continuation state from
		// his children
		final int[] rootChildren = m_matcher.m_automaton.getOut(r);
		// The type check does not depend on i, so either every child gets a start continuation or
		// none does. Each child gets its own root instance with no predecessor (-1).
		for (int i = 1; i <= rootChildren[0]; i++) {
			if ((rootGraph.getType(n) & IGraph.MASK) == (m_matcher.m_automaton.getType(r) & IGraph.MASK)) {
				final Continuation c = new Continuation();
				c.instance = m_instances.createNode(r, n, -1);
				c.state = m_matcher.m_automaton.getOut(r)[i];
				cont.push(c);
			}
		}
	}

	/**
	 * the -try- loop
	 * 
	 * @return true if a jump operation ended the run
	 */
	private final boolean match2() {
		while (cont.size() > 0) {
			final Continuation c = cont.pop();
			final int variable = c.state;
			// get the instance
			int current = c.instance;
			// incGraph is the graph of state inc, and incomingInstance is the node in it whose edges
			// ops 1, 2, 10 and 11 follow.
			final int inc = m_matcher.m_automaton.getInc(variable);
			final int incomingInstance = m_instances.getNodeForState(inc,
					current);
			final IGraph incGraph = store.getGraph(automaton.getGraph(inc));
			final byte o = m_matcher.m_automaton.getOperation(variable);

			// Unless a branch below keeps the instance, it is given back at the end of this pass.
			boolean mustReturn = true;
			// on the first level without a target, an instance that reaches
			// an optional or a for-check state is kept as a continuation node
			if (m_matcher.m_target == null && m_matcher.m_level == 0
					&& (o == AutomatonGraph.BIND_OUT_RS || o == AutomatonGraph.BIND_IN_RS)) {
				// see match iteration
				m_instances.addContinue(m_instances.createNode(variable, -1, current));
				// it's a real aplied optional
				// dont remove
				mustReturn = false;
			}

			// Ops 10 and 11 match like 2 and 1; they differ only in the continue record above.
			if (o == AutomatonGraph.BIND_OUT || o == AutomatonGraph.BIND_OUT_RS) {
				// use out
				if (incGraph != null && incGraph.getOut(incomingInstance) != null)
					mustReturn = bind(c, incGraph, mustReturn, incGraph.getOut(incomingInstance));
			} else if (o == AutomatonGraph.BIND_IN || o == AutomatonGraph.BIND_IN_RS) {
				// tag var
				if ((m_matcher.m_automaton.getType(variable) & IGraph.CORRESPONDENCE) == IGraph.CORRESPONDENCE) {
					// With type bits 6 set, correspondences of the node bound to inc are followed
					// instead of in-edges. With no corr or no binding, the instance is given back.
					if (m_matcher.m_corr != null) {
						final int n = m_instances.getValueOfVar(current, inc,
								m_matcher.m_automaton);
						if (n >= 0) {
							final CorrGraph.Out corrOut = m_matcher.m_corr.getFastNid()
									.get(incGraph).get(n);

							if (corrOut != null)
								for (int index = 0; index < corrOut.size; index++) {
									if (corrOut.get(index) != -1) {
										final Continuation c1 = new Continuation();
										c1.instance = current;
										
										c1.state=m_matcher.m_automaton.getOut(variable)[1];
										// The successor state is bound to the corresponding node,
										// and matching resumes at that state's own first
										// successor, so two states are passed here.
										c1.instance = m_instances.createNode(c1.state, corrOut.get(index),current);
										
										c1.state=m_matcher.m_automaton.getOut(c1.state)[1];
										cont.push(c1);
										mustReturn = false;
									}
								}
						}
					}
				} else
					// use in
					mustReturn = bind(c, incGraph, mustReturn, incGraph.getIn(incomingInstance));
			} else {
				if (o == AutomatonGraph.FINAL) {
					// A final instance ends this path and is kept in the final list.
					final int inst = m_instances.createNode(variable, -1, current);
					m_instances.addFinal(inst);
					mustReturn = false;
				} else if (o == AutomatonGraph.OR_START) {
					// Fork: each successor gets its own instance with no bound node.
					final int[] outs = m_matcher.m_automaton.getOut(variable);
					for (int k = 1; k <= outs[0]; k++) {
						final int i = outs[k];
						Continuation c1=new Continuation();
						c1.instance=m_instances.createNode(i, -1, current);
						c1.state=i;
						cont.push(c1);
					}
					mustReturn = false;
				} else if (o == AutomatonGraph.OR_END) {
					// Pass-through: the same instance moves on to the first successor.
					final Continuation c1 = new Continuation();
					c1.instance = current;
					c1.state = m_matcher.m_automaton.getOut(variable)[1];
					cont.push(c1);
					mustReturn = false;
				} else if (o == AutomatonGraph.EXIST_START) {
					// go on only if the following states match
					if (exists(
							m_matcher.m_automaton.getOut(variable)[1],
							current)) {
						// On success, exists has already pushed the jumped continuation, so
						// current stays alive.
						mustReturn = false;
					}
				} else if (o == AutomatonGraph.EXIST_END) {
					// jump to the next state and end this run
					final Continuation c1 = new Continuation();
					c1.state = m_matcher.m_automaton.getOut(variable)[1];
					c1.instance = current;
					cont.push(c1);
					// Returning true leaves c1 on cont, and exists moves it to the caller's stack.
					return true;
				} else if (o == AutomatonGraph.NOT_EXIST_START) {
					if (!exists(
							m_matcher.m_automaton.getOut(variable)[1],
							current)) {
						mustReturn = false;

						// The check failed, so skip ahead along first successors to the op 9 state
						// and resume after it. That chain must reach an op 9 state.
						int t = variable;
						while (true) {
							final int[] o1 = m_matcher.m_automaton.getOut(t);
							final int n = o1[1];
							// if it is an exists operation exit
							if (m_matcher.m_automaton.getOperation(n) == AutomatonGraph.NOT_EXIST_END) {
								final Continuation c1 = new Continuation();
								c1.instance = current;
								c1.state = m_matcher.m_automaton
										.getOut(n)[1];
								cont.push(c1);
								break;
							} else {
								t = n;
							}
						}
					} else {
						// drop the match that exists kept
						final Continuation dropped = cont.pop();
						m_instances.giveBack(dropped.instance);
					}
				} else if (o == AutomatonGraph.NOT_EXIST_END) {
					final Continuation c1 = new Continuation();
					// exists is an opt that jumps
					c1.state = m_matcher.m_automaton.getOut(variable)[1];
					c1.instance = current;
					// create
					cont.push(c1);
					return true;
				}
				// sum cons
				else if (o == AutomatonGraph.BIND_ROOT_DICT) {
					int value;
					// if first element of the equality is a var we get the
					// boundage
					if (automaton.isVariable(c.state)) {
						value = m_instances.getContentByStateForVar(
								c.instance, c.state,
								m_matcher.m_automaton, store);
					} else {
						value = automaton.getContent(c.state);
					}

					// The value comes from the binding or from the state's own content, and it
					// keys DEFAULT_INDEX, so incGraph must be a GraphDict. Each indexed node gets its
					// own instance; with no entry, the instance is given back.
					final int[] con = ((GraphDict) incGraph).DEFAULT_INDEX.get(value);
					if (con != null) {
						mustReturn = false;
						// iterate over the construction for all the new
						// elements
						for (final int i : con) {
							final Continuation c1 = new Continuation();
							c1.state = m_matcher.m_automaton
									.getOut(variable)[1];
							c1.instance = m_instances
									.createNode(variable, i, current);
							cont.push(c1);
						}

					}
				} else if (o == AutomatonGraph.FETCH_FOR_COMPARE) {
					// This compares the term at c.state with the term at its first successor and,
					// if they are equal, reuses c after both. With states s0 -> s1 -> s2, equal
					// terms at s0 and s1 resume at s2.
					int vo;
					if (automaton.isVariable(c.state)) {
						vo = m_instances.getContentByStateForVar(c.instance,
								c.state, m_matcher.m_automaton, store);
					} else {
						vo = automaton.getContent(c.state);
					}
					int vo2;
					// update current state
					c.state = m_matcher.m_automaton.getOut(c.state)[1];
					// update second term

					if (automaton.isVariable(c.state)) {
						vo2 = m_instances.getContentByStateForVar(c.instance,
								c.state, m_matcher.m_automaton, store);
					} else {
						vo2 = automaton.getContent(c.state);
					}
					// equality check
					if (vo == vo2) {
						mustReturn = false;
						// update first it term
						c.state = m_matcher.m_automaton.getOut(c.state)[1];
						// create the continuation
						cont.push(c);
					}
				} else {
					// Unknown operations keep mustReturn true, so the instance is given back.
					DB.setDebug(true);
					DB.println(
							"not covered " + m_matcher.m_automaton
									.getOperation(c.state));
				}
			}
			if (mustReturn) {
				// nothing continues from this instance, so it is not correct
				m_instances.giveBack(current);
			}
		}
		return false;

	}

	/**
	 * @param c
	 * @param incGraph
	 * @param mustReturn
	 * @param adjacent
	 * @return false if a follower was created, else the given mustReturn
	 */
	private final boolean bind(final Continuation c,
			final IGraph incGraph, boolean mustReturn, final int[] adjacent) {
		if (adjacent != null) {
			for (int k = 1; k <= adjacent[0]; k++) {
				final int i = adjacent[k];
				// match induvidual
				if (m_matcher.m_automaton.isVariable(c.state)) {
					// A bound variable matches only its own node, and only while that node's low
					// three type bits are 0. An unbound variable accepts every neighbour.
					final int n = m_instances.getValueOfVar(c.instance,
							c.state, m_matcher.m_automaton);
					if (n >= 0) {
						if ((incGraph.getType(n) & IGraph.MASK) == IGraph.NODE) {
							if (n == i) {
								createFollowers(c, i);
								mustReturn = false;
							}
						}
					} else {
						createFollowers(c, i);
						mustReturn = false;

					}
				} else if (incGraph.getContent(i) == m_matcher.m_automaton
						.getContent(c.state)
						&& (incGraph.getType(i) & m_matcher.m_automaton
								.getType(c.state)) == incGraph
										.getType(i)) {
					// A constant needs equal content and node type bits that are a subset of the
					// state's type bits.
					createFollowers(c, i);
					mustReturn = false;
				}
			}

		}
		return mustReturn;
	}

	/**
	 * create the continuation state from one state
	 * 
	 * @param c
	 * @param id
	 */
	private final void createFollowers(final Continuation c, final int id) {
		// Each successor gets a separate instance bound to id with c.instance as predecessor, so
		// branches never share an instance.
		final int[] outs = m_matcher.m_automaton.getOut(c.state);
		for (int i = 1; i <= outs[0]; i++) {
			final Continuation newc = new Continuation();
			// insert into instance graph
			newc.instance = m_instances.createNode(c.state,
					id, c.instance);
			// get the destination on from the matcher
			newc.state = m_matcher.m_automaton
					.getOut(c.state)[i];
			// insert new continuation
			cont.push(newc);
		}
	}

	private boolean exists(final int i, final int instance) {
		// The sub-match runs on a fresh stack and a copy of the instance, so its givebacks never
		// free the caller's instance. cont is restored afterwards.
		final Stack<Continuation> c = cont;
		cont = new Stack<Continuation>();

		final Continuation co = new Continuation();
		co.state = i;

		// create a new instance from the value of the current node and
		// from the predecessors of the current node, so basically new
		// addres for the same instance
		final int node = m_instances.getNode(instance);
		final int previous = m_instances.getPrevious(instance);
		final int st = m_instances.getState(instance);
		co.instance = m_instances.createNode(st,
				node, previous);
		cont.push(co);
		final boolean result = match2();
		// This is true only when the sub-run ended on op 7 or 9. Its jumped continuation moves to
		// the caller's stack, and anything left on the fresh stack is dropped.
		if (result) {
			c.push(cont.pop());
		}
		cont = c;
		return result;
	}

	public InstanceGraph getInstances() {
		return m_instances;
	}

	/**
	 * the object that holds a continuation state
	 */
	private class Continuation {

		/** the instance for the execution */
		int instance;
		/** the state in the automaton */
		int state;

	}
}

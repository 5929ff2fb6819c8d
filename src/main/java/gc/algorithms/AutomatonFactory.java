/*
 * Compiles rules into one shared matching automaton, one insert call per rule side. For each rule
 * it records which rule-graph nodes every sub-expression covers, numbers the sub-expressions,
 * stores parent-child links in a bit matrix, and lets ExpressionOrderBuilder.buildList3 choose an
 * insertion order. insertPart walks that order and hands each expression to an insert helper; each
 * helper takes and returns a State holding the current automaton node and the rule nodes and edges
 * matched so far. A nodeMapping table, shared by the whole insertion, links rule nodes to
 * automaton nodes, and insertPartFrom grows paths depth first along rule-graph edges. Each rule's
 * path ends in a FINAL node carrying the rule id.
 */
package gc.algorithms;

import gc.model.AutomatonGraph;
import gc.model.CompareExpression;
import gc.model.ContentExpression;
import gc.model.DictExpression;
import gc.model.Expression;
import gc.model.MultiExpression;
import gc.model.Rule;
import gc.model.RuleGraph;
import gc.model.UninaryExpression;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import rt.model.Environment;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.util.DB;

public class AutomatonFactory {

	/**
	 * Every insert call adds to this one graph, so a later rule can start from a root created by
	 * an earlier one (see insertPartFromRoot).
	 */
	AutomatonGraph m_automaton = new AutomatonGraph();

	public AutomatonFactory() {

	}

	/**
	 * type 0 compiles the left side, joined to the part of the right side that extractSide returns
	 * for SIDE_MASK; any other type compiles the right side alone. The steps must run in this
	 * order: coverage feeds the numbering, the numbering sizes the matrix, and buildList3 reads
	 * all three.
	 */
	public void insert(Rule rule, int type, GraphStore gStore) {

		Hashtable<Expression, BitSet> coverage = new Hashtable<Expression, BitSet>();

		// Coverage bit sets are indexed by rule-graph node, so the rule graph's node count sizes
		// them.
		int nSize = rule.getGraph().size();
		Expression expression = null, rightContext = null;
		if (type == 0) {
			expression = rule.getLeft();

			rightContext = getPartOfSide(rule.getRight(), IGraph.SIDE_MASK, rule.getGraph());

		} else
			expression = rule.getRight();


		// Joins the context and the side under one AND, so both are covered, numbered and ordered
		// as a single expression.
		if (rightContext != null) {
			MultiExpression both = new MultiExpression(Expression.AND);
			both.m_expressions.add(expression);
			both.m_expressions.add(rightContext);
			expression = both;
		}

		computeAllExpressions(expression, nSize, coverage);

		Hashtable<Expression, Integer> numbers = numberExpressions(rule, coverage);

		// The matrix is square: row i holds the bits of expression i's direct children. For
		// example, with A=0, B=1 and AND(A,B)=2, row 2 is {0,1}.
		BitSet[] transMatrix = new BitSet[numbers.size()];
		for (int i = 0; i < transMatrix.length; i++) {
			transMatrix[i] = new BitSet(numbers.size());
		}
		buildTransitionMatrix(transMatrix, expression, coverage, numbers);


		// A null state makes insertPart find or create a root. The empty path set collects the
		// content expressions already inserted.
		State mappingState = insertPart(rule, coverage, numbers, transMatrix, expression, null,
				new Hashtable<Integer, Integer>(), type, gStore, new HashSet<Expression>());

		// The closing node holds the rule id as content and is registered as a final state, so a
		// run that reaches it names the matched rule.
		int next = m_automaton.createNode();
		m_automaton.setOperation(next, AutomatonGraph.FINAL);
		m_automaton.createEdge(mappingState.state, next);
		m_automaton.setContent(next, rule.getId());
		m_automaton.addFinalState(next);
	}

	/**
	 * Debug output: each rule node index with its value.
	 */
	private void printNodesAndValues(RuleGraph graph) {
		for (int i = 0; i < graph.size(); i++)
			DB.println("n " + i + " " + graph.getValue(i));
	}

	/**
	 * Numbers follow the Hashtable's iteration order. They are dense (0 to size-1) but not in tree
	 * order, and serve only as matrix row and column indexes.
	 */
	private Hashtable<Expression, Integer> numberExpressions(Rule rule,
			Hashtable<Expression, BitSet> coverage) {
		Hashtable<Expression, Integer> numbers = new Hashtable<Expression, Integer>(coverage.size());
		int i = 0;
		for (Map.Entry<Expression, BitSet> element : coverage.entrySet()) {
			numbers.put(element.getKey(), i);
			i++;
		}

		return numbers;
	}

	/**
	 * A missing right side yields null, and insert then compiles the left side with no context.
	 */
	private Expression getPartOfSide(Expression expr, int side, RuleGraph ruleGraph) {

		if (expr == null)
			return null;

		return expr.extractSide(side, ruleGraph);

	}

	/**
	 * Asks ExpressionOrderBuilder for an order over the parts of expression, then inserts that
	 * list. The list depends on the given matrix and path, so each caller passes the matrix built
	 * for this sub-tree.
	 */
	private State insertPart(Rule rule, Hashtable<Expression, BitSet> coverage,
			Hashtable<Expression, Integer> numbers, BitSet[] transMatrix, Expression expression, State state,
			Hashtable<Integer, Integer> nodeMapping, int type, GraphStore gStore, HashSet<Expression> path) {

		ArrayList<Expression> expList = ExpressionOrderBuilder.buildList3(rule, transMatrix, numbers, coverage,
				expression, path);

		return insertPart(rule, coverage, numbers, transMatrix, expression, state, nodeMapping, type, gStore, path,
				expList);
	}

	/**
	 * Inserts each listed expression in turn, passing the State from one helper to the next. An
	 * empty list returns the given state unchanged, which may be null. If there is no state yet,
	 * the first expression becomes the root and goes to insertPartFromRoot.
	 */
	private State insertPart(Rule rule, Hashtable<Expression, BitSet> coverage,
			Hashtable<Expression, Integer> numbers, BitSet[] transMatrix, Expression expression, State state,
			Hashtable<Integer, Integer> nodeMapping, int graphID, GraphStore gStore,

			HashSet<Expression> path, ArrayList<Expression> expList) {

		if (expList.isEmpty())
			return state;


		if (state == null) {
			state = insertPartFromRoot(rule, expList.remove(0), nodeMapping, graphID);
		}

		// deferred counts consecutive postponements and resets after any insertion. Example: with
		// [C1, C2] both disjoint from covered, C1 moves behind. C2 is then inserted anyway,
		// because deferred (1) is no longer below the remaining size (1).
		int deferred = 0;
		while (expList.size() > 0) {


			Expression nextExp = expList.remove(0);

			// A content expression that shares no node with what is covered yet would grow from
			// nothing, so it goes behind the others, once around the list at most.
			if (nextExp instanceof ContentExpression && deferred < expList.size()
					&& !coverage.get(nextExp).intersects(state.covered)) {
				expList.add(nextExp);
				deferred++;
				continue;
			}
			deferred = 0;

			// The instanceof tests come before the type tests and run in this order, so an
			// expression that matches several is handled by the first match.
			if (nextExp instanceof DictExpression) {
				state = insertDictExpression(state, (DictExpression) nextExp, rule, nodeMapping, graphID, gStore,
						coverage, numbers, transMatrix, path);
			}

			else if (nextExp instanceof ContentExpression) {
				state = insertContentExpression(state, (ContentExpression) nextExp, rule, nodeMapping, graphID, coverage,
						gStore, numbers, transMatrix, path);
			} else if (nextExp instanceof CompareExpression) {
				// The result is not kept because this helper moves state.state in place.
				insertCompareExpression(state, (CompareExpression) nextExp, rule, nodeMapping, graphID, gStore);
			} else if (nextExp.getType() == Expression.OR) {
				state = insertOrExpression(rule, coverage, numbers, transMatrix, (MultiExpression) nextExp, state,
						nodeMapping, graphID, gStore, path);
			}

			else if (nextExp.getType() == Expression.BRACE) {
				// A brace adds no node of its own; its inner expression is inserted where the
				// brace stands.
				state = insertPart(rule, coverage, numbers, transMatrix,
						((UninaryExpression) nextExp).getExpression(), state, nodeMapping, graphID, gStore, path);
			}

			else if (nextExp.getType() == Expression.AND) {
				// A nested AND is ordered again by buildList3 on the same matrix.
				state = insertPart(rule, coverage, numbers, transMatrix, (MultiExpression) nextExp, state, nodeMapping,
						graphID, gStore, path);
			}

			else if (nextExp.getType() == Expression.EXISTS) {
				state = insertExistsExpression(rule, coverage, numbers, transMatrix, nextExp, state, nodeMapping,
						graphID, gStore, path);
			}

			else if (nextExp.getType() == Expression.NOT) {
				// NOT shares the EXISTS helper, which tells the two apart by the expression type.
				state = insertExistsExpression(rule, coverage, numbers, transMatrix, nextExp, state, nodeMapping,
						graphID, gStore, path);
			} else {
				// Unknown kinds are only logged and leave the state as it was.
				DB.println("can not insert expr " + nextExp + " " + nextExp.getType());
			}
		}

		return state;
	}

	/**
	 * Emits one automaton node per dictionary node, each linked from the one before. It then
	 * inserts the dictionary's sub-expressions in their stored order, without asking the order
	 * builder.
	 */
	private State insertDictExpression(State state, DictExpression expression, Rule rule,
			Hashtable<Integer, Integer> nodeMapping, int graphID, GraphStore gStore,
			Hashtable<Expression, BitSet> coverage, Hashtable<Expression, Integer> numbers, BitSet[] transMatrix,
			HashSet<Expression> path) {

		int nextState = -1;

		boolean isRoot = true;

		for (Integer nodeID : expression.getNodeList()) {

			nextState = m_automaton.createNode();

			int content = rule.getGraph().getContent(nodeID.intValue());

			m_automaton.setContent(nextState, content);

			// The name is a content id; the store finds the dictionary by its text. An unknown
			// dictionary gives null, and unboxing it throws NullPointerException.
			Integer dictionary = gStore.getId(Integer.valueOf(expression.getName()));

			m_automaton.setGraph(nextState, dictionary);

			m_automaton.createEdge(state.state, nextState);

			// the first node of the dictionary list starts the chain, the others are attached to it
			if (isRoot) {
				m_automaton.setOperation(nextState, AutomatonGraph.BIND_ROOT_DICT);
				// The chain's first node has its own id as inc; every later node has the node
				// before it as inc.
				m_automaton.setInc(nextState, nextState);
				isRoot = false;
			} else {
				m_automaton.setOperation(nextState, AutomatonGraph.BIND_OUT);

				m_automaton.setInc(nextState, state.state);

				m_automaton.setType(nextState, 7);

				// Only the later nodes are mapped to rule nodes and marked covered; the first node
				// leaves nodeMapping and covered untouched.
				nodeMapping.put(nodeID, nextState);

				state.covered.set(nodeID.intValue());
			}

			state.state = nextState;
		}

		// The first sub-expression is passed only as the expression argument. With a non-empty
		// list and a non-null state, insertPart goes straight to its loop.
		if (!expression.m_expressions.isEmpty()) {
			ArrayList<Expression> expList = new ArrayList<Expression>();
			expList.addAll(expression.m_expressions);
			return insertPart(rule, coverage, numbers, transMatrix, expression.m_expressions.get(0), state, nodeMapping,
					graphID, gStore, path, expList);
		}

		return state;

	}

	/**
	 * Adds two nodes in a row: a FETCH_FOR_COMPARE node holding the left value, read from the
	 * source graph, then a DO_COMPARE node holding the right value. It moves state.state to the
	 * second node in place and leaves covered unchanged.
	 */
	private State insertCompareExpression(State state, CompareExpression expression, Rule rule,
			Hashtable<Integer, Integer> nodeMapping, int graphID, GraphStore gStore) {

		int nextState = m_automaton.createNode();
		m_automaton.setContent(nextState, expression.getValueLeft());
		m_automaton.setOperation(nextState, AutomatonGraph.FETCH_FOR_COMPARE);
		m_automaton.setGraph(nextState, GraphStore.SOURCE);

		if (expression.getNodeLeft() == -1) {
			m_automaton.setInc(nextState, nextState);
		} else {
			m_automaton.setInc(nextState, nextState);

		}
		m_automaton.createEdge(state.state, nextState);


		int finalState = m_automaton.createNode();
		m_automaton.setContent(finalState, expression.getValueRight());
		m_automaton.setOperation(finalState, AutomatonGraph.DO_COMPARE);

		// inc is 0 when the right side has no node (-1), and -1 otherwise.
		if (expression.getNodeRight() == -1) {
			m_automaton.setInc(finalState, 0);
		} else {
			m_automaton.setInc(finalState, -1);
		}

		m_automaton.createEdge(nextState, finalState);

		state.state = finalState;
		return state;
	}

	/**
	 * Encloses the quantified part between a start node and an end node (EXIST_* or NOT_EXIST_*).
	 * The part is built on a clone, so its covered bits do not reach the caller. Afterwards
	 * covered becomes the bits from before the quantifier plus the coverage of the whole
	 * quantified expression. nodeMapping is not cloned, so mappings made inside stay visible after
	 * it.
	 */
	private State insertExistsExpression(Rule rule, Hashtable<Expression, BitSet> coverage,
			Hashtable<Expression, Integer> numbers, BitSet[] transMatrix, Expression expression, State state,
			Hashtable<Integer, Integer> nodeMapping, int type, GraphStore gStore, HashSet<Expression> path) {



		int mode = Expression.EXISTS;
		Expression subEx = ((UninaryExpression) expression).getExpression();

		// NOT over EXISTS is unwrapped, so NOT(EXISTS(X)) and NOT(X) emit the same nodes around X.
		if (expression.getType() == Expression.NOT) {
			mode = Expression.NOT;
			if (subEx.getType() == Expression.EXISTS)
				subEx = ((UninaryExpression) subEx).getExpression();
		}

		int nextState = m_automaton.createNode();
		if (mode == Expression.EXISTS)
			m_automaton.setOperation(nextState, AutomatonGraph.EXIST_START);
		if (mode == Expression.NOT)
			m_automaton.setOperation(nextState, AutomatonGraph.NOT_EXIST_START);

		m_automaton.createEdge(state.state, nextState);
		// type 0 (left side) reads the source graph; any other type reads the target graph.
		if (type == 0) {
			m_automaton.setGraph(nextState, GraphStore.SOURCE);
		} else {
			m_automaton.setGraph(nextState, GraphStore.TARGET);
		}

		// Two clones: existsState keeps the outer covered bits for the merge below, and restState
		// is used up by the inner insertion.
		State existsState = (State) state.clone();
		existsState.state = nextState;
		State restState = (State) existsState.clone();

		// the quantified part gets its own transition matrix
		BitSet[] wrapperMatrix = new BitSet[numbers.size()];

		for (int i = 0; i < wrapperMatrix.length; i++) {
			wrapperMatrix[i] = new BitSet(numbers.size());
		}

		// Only links below subEx are set, so buildList3 orders just the quantified part.
		buildTransitionMatrix(wrapperMatrix, subEx, coverage, numbers);

		State afterExists = insertPart(rule, coverage, numbers, wrapperMatrix, subEx, restState, nodeMapping, type,
				gStore, path);

		int finalExistsState = m_automaton.createNode();

		if (mode == Expression.EXISTS)
			m_automaton.setOperation(finalExistsState, AutomatonGraph.EXIST_END);
		if (mode == Expression.NOT)
			m_automaton.setOperation(finalExistsState, AutomatonGraph.NOT_EXIST_END);

		m_automaton.createEdge(afterExists.state, finalExistsState);
		afterExists.state = finalExistsState;


		// For a unary expression, coverage holds the same BitSet object as its child's. or() reads
		// it without changing it.
		existsState.covered.or(coverage.get(expression));

		afterExists.covered = existsState.covered;

		return afterExists;

	}


	/**
	 * Forks at an OR_START node. Each alternative is inserted from its own clone of the state at
	 * that node, and its last node is linked to one shared OR_END node. Each alternative is a
	 * one-element list, so the order builder is not asked at this level.
	 */
	private State insertOrExpression(Rule rule, Hashtable<Expression, BitSet> coverage,
			Hashtable<Expression, Integer> numbers, BitSet[] transMatrix, MultiExpression expression, State state,
			Hashtable<Integer, Integer> mapping, int graphID, GraphStore gStore, HashSet<Expression> path) {

		int orState = m_automaton.createNode();
		m_automaton.setOperation(orState, AutomatonGraph.OR_START);
		m_automaton.createEdge(state.state, orState);

		State orElementState = (State) state.clone();
		orElementState.state = orState;

		int joinState = m_automaton.createNode();
		m_automaton.setOperation(joinState, AutomatonGraph.OR_END);

		// every alternative starts at the or state and ends in the join state
		for (Expression expr : expression.m_expressions) {
			// The alternatives are linked into the shared matrix here, because
			// buildTransitionMatrix leaves an OR's children out.
			buildTransitionMatrix(transMatrix, expr, coverage, numbers);

			state = (State) orElementState.clone();

			ArrayList<Expression> expList = new ArrayList<Expression>();
			expList.add(expr);
			state = insertPart(rule, coverage, numbers, transMatrix, expr, state, mapping, graphID, gStore, path, expList);

			m_automaton.createEdge(state.state, joinState);

		}

		// state is the last alternative's state, and it keeps that alternative's edge set. Only
		// its node is replaced by the join, and its covered bits are replaced below.
		state.state = joinState;

		// An OR covers only the nodes common to all alternatives. Example: with {0} covered before
		// the fork and alternatives {0,1,2} and {0,2,3}, the result is {0} or {0,2} = {0,2}.
		orElementState.covered.or(coverage.get(expression));

		state.covered = orElementState.covered;

		return state;
	}


	/**
	 * For every ContentExpression and every MultiExpression other than OR, sets each direct
	 * child's bit in the parent's row and recurses. OR and unary expressions add no links, so
	 * their children stay out unless a caller builds them separately. Every expression reached
	 * needs a number; a missing one unboxes null and throws NullPointerException.
	 */
	private void buildTransitionMatrix(BitSet[] transitionMatrix, Expression expression,
			Hashtable<Expression, BitSet> coverage, Hashtable<Expression, Integer> numbers) {

		int position = numbers.get(expression).intValue();

		if (expression instanceof MultiExpression && expression.getType() != Expression.OR) {
			for (Expression sub : ((MultiExpression) expression).m_expressions) {
				transitionMatrix[position].set(numbers.get(sub).intValue());

				buildTransitionMatrix(transitionMatrix, sub, coverage, numbers);
			}
		} else if (expression instanceof ContentExpression) {

			for (Expression sub : ((ContentExpression) expression).m_expressions) {
				transitionMatrix[position].set(numbers.get(sub).intValue());

				buildTransitionMatrix(transitionMatrix, sub, coverage, numbers);
			}

		} else if (expression instanceof UninaryExpression) {

		}

	}

	/**
	 * Returns the set of rule nodes an expression touches and stores one for each sub-expression.
	 * A content expression covers its own nodes plus its children's, AND the union, OR the
	 * intersection, and a compare its listed nodes. A unary expression stores its child's very
	 * BitSet object. Other kinds return null and are not stored.
	 */
	private BitSet computeAllExpressions(Expression expression, int nSize, Hashtable<Expression, BitSet> coverage) {

		BitSet coverage2 = null;

		if (expression instanceof ContentExpression) {

			coverage2 = new BitSet(nSize);

			// Both branches add in the children's coverage; only the first also sets the
			// expression's own nodes.
			if (((ContentExpression) expression).getNodes().size() > 0) {
				for (Integer nodeID : ((ContentExpression) expression).getNodes()) {
					coverage2.set(nodeID.intValue());
				}

				for (Expression sub : ((ContentExpression) expression).m_expressions) {
					coverage2.or(computeAllExpressions(sub, nSize, coverage));
				}

				coverage.put(expression, coverage2);

			} else {
				for (Expression sub : ((ContentExpression) expression).m_expressions) {
					coverage2.or(computeAllExpressions(sub, nSize, coverage));
				}

				coverage.put(expression, coverage2);
			}

		} else if (expression instanceof UninaryExpression) {

			coverage2 = computeAllExpressions(((UninaryExpression) expression).getExpression(), nSize, coverage);
			coverage.put(expression, coverage2);

		} else if (expression instanceof MultiExpression) {
			coverage2 = new BitSet(nSize);
			if (((MultiExpression) expression).getType() == Expression.AND) {

				for (Expression sub : ((MultiExpression) expression).m_expressions) {

					coverage2.or(computeAllExpressions(sub, nSize, coverage));
				}
				coverage.put(expression, coverage2);

			} else if (((MultiExpression) expression).getType() == Expression.OR) {

				// an or only covers the nodes common to all alternatives
				coverage2.set(0, coverage2.size());

				// coverage2 starts with every bit below size() set, and BitSet rounds size() up to
				// a multiple of 64. For example, nSize 5 sets bits 0 to 63, and ANDing with each
				// alternative cuts them down. With no alternatives the full set stays.
				for (Expression sub : ((MultiExpression) expression).m_expressions) {

					coverage2.and(computeAllExpressions(sub, nSize, coverage));
				}
				coverage.put(expression, coverage2);

			}

		} else if (expression instanceof CompareExpression) {

			coverage2 = new BitSet(nSize);

			for (Integer nodeID : ((CompareExpression) expression).getNodes()) {
				coverage2.set(nodeID.intValue());
			}
			coverage.put(expression, coverage2);
		}

		return coverage2;
	}

	/**
	 * Starts the insertion at an existing automaton root that matches one of the starting nodes,
	 * otherwise creates a new root.
	 */
	public State insertPartFromRoot(Rule rule, Expression root, Hashtable<Integer, Integer> nodeMapping, int graphID) {

		// Only a ContentExpression supplies starting nodes; for any other root, startingNodes
		// stays null.
		Collection<Integer> startingNodes = null;

		if (root instanceof ContentExpression) {
			startingNodes = (((ContentExpression) root).getNodes());
		}

		else if (root.getType() == Expression.BRACE) {
		}

		else if (root.getType() == Expression.EXISTS) {
			DB.println("un exp found exisists " + root.getType());
		} else {
			DB.println("error: Please define the other cases" + root.getClass());
		}


		State maxState = null;


		// A root can be reused when its content equals a starting node's content and the CONTEXT
		// bits of their types agree. The match is bound in nodeMapping, and insertPartFrom extends
		// the path from it.
		for (Integer root2 : m_automaton.getRoots()) {

			for (int rule2 : startingNodes) {

				if (rule.getGraph().getContent(rule2) == m_automaton.getContent(root2)) {

					if ((m_automaton.getType(root2) & IGraph.CONTEXT) == (rule.getGraph().getType(rule2) & IGraph.CONTEXT)) {

						State state = new State();

						state.covered = new BitSet(rule.getGraph().size());
						state.covered.set(rule2);

						state.state = root2;

						nodeMapping.put(rule2, root2);

						state = insertPartFrom(state, rule2, (ContentExpression) root, rule, nodeMapping, graphID);

						// maxState is only assigned after this loop, so here it is always null and
						// the first match is returned.
						if (maxState != null && state.covered.size() <= maxState.covered.size())
							continue;

						return state;
					}
				}

			}
		}

		int ruleRoot = -1;

		// A new root uses the first starting node that has no MASK bits and belongs to the side
		// being compiled. A right-only node is skipped for graphID 0, and a left-only node for
		// graphID 1.
		if (maxState == null) {

			for (int rule2 : startingNodes) {

				if ((rule.getGraph().getType(rule2) & IGraph.MASK) > 0)
					continue;

				if (graphID == 0 && (rule.getGraph().getType(rule2) & IGraph.SIDE_MASK) == IGraph.RIGHTSIDE) {
					continue;
				}

				if (graphID == 1 && (rule.getGraph().getType(rule2) & IGraph.SIDE_MASK) == IGraph.LEFTSIDE) {
					continue;
				}

				ruleRoot = rule2;
				break;
			}

			if (ruleRoot != -1) {
				int content = rule.getGraph().getContent(ruleRoot);
				int type = rule.getGraph().getType(ruleRoot);

				int rootID = m_automaton.createRoot(content, type);

				// The root reads the target graph if it is a both-sides node on a left-side
				// insert, or on any right-side insert; otherwise its graph stays as createRoot set
				// it.
				if (graphID == 0 &&
				(rule.getGraph().getType(ruleRoot) & IGraph.SIDE_MASK) == IGraph.SIDE_MASK) {
					m_automaton.setGraph(rootID, GraphStore.TARGET);



				} else if (graphID == 1) {
					m_automaton.setGraph(rootID, GraphStore.TARGET);
				}

				nodeMapping.put(ruleRoot, rootID);


				maxState = new State();
				maxState.state = rootID;
				maxState.covered = new BitSet(rule.getGraph().size());
				maxState.covered.set(ruleRoot);

				maxState = insertPartFrom(maxState, ruleRoot, (ContentExpression) root, rule, nodeMapping, graphID);

			}
		}


		// This is null when no root matched and no starting node qualified.
		return maxState;
	}

	/**
	 * path lets each ContentExpression be inserted once per rule; a repeat returns the state
	 * unchanged. Growth starts only from nodes already covered, then the children are inserted in
	 * the order buildList3 gives for this expression.
	 */
	private State insertContentExpression(State state, ContentExpression expr, Rule rule,
			Hashtable<Integer, Integer> nodeMapping, int type, Hashtable<Expression, BitSet> coverage, GraphStore gStore,
			Hashtable<Expression, Integer> numbers, BitSet[] transMatrix, HashSet<Expression> path) {


		State nextState = state;

		if (!path.add(expr))
			return nextState;

		for (int nodeID : expr.getNodes()) {

			if (!state.covered.get(nodeID))
				continue;

			// insertPartFrom changes state in place and returns it, so later starting nodes see
			// the bits set by earlier ones.
			nextState = insertPartFrom(state, nodeID, expr, rule, nodeMapping, type);

		}

		if (expr.m_expressions.size() > 0) {


			nextState = insertPart(rule, coverage, numbers, transMatrix, expr, nextState, nodeMapping, type, gStore,
					path);
		}
		return nextState;
	}

	/**
	 * Walks the rule graph depth first from currentRuleNode, limited to the nodes of expr. Each
	 * allowed neighbour, over outgoing and then incoming edges, gets a new automaton node appended
	 * after state.state, and the walk recurses from it. The path is therefore linear in discovery
	 * order: with edges 0→1 and 0→2 and node 0 covered, it emits 1, whatever hangs off 1, then 2.
	 */
	private State insertPartFrom(State state, int currentRuleNode, ContentExpression expr, Rule rule,
			Hashtable<Integer, Integer> nodeMapping, int type) {



		// follow outgoing edges of the rule graph
		int[] out = rule.getGraph().getOut(currentRuleNode);

		// The array holds a count in slot 0 and the neighbour ids after it.
		if (out != null) {
			for (int k = 1; k <= out[0]; k++) {
				int nodeID = out[k];

				if (!(expr.getNodes().contains(nodeID)))
					continue;

				// An edge already walked, in either direction, is not repeated. A covered node
				// reached over a new edge gets a fresh automaton node and a new mapping.
				if (state.covered.get(nodeID) && state.containsEdge(currentRuleNode, nodeID))
					continue;

				// type 1 (right side) skips nodes that are in both sides; type 0 skips right-only
				// nodes.
				if (type == 1 && (rule.getGraph().getType(nodeID) & IGraph.SIDE_MASK) == IGraph.SIDE_MASK)
					continue;

				if (type == 0 && (rule.getGraph().getType(nodeID) & IGraph.SIDE_MASK) == IGraph.RIGHTSIDE) {

					continue;
				}

				int newNode = m_automaton.createNode();
				m_automaton.setContent(newNode, rule.getGraph().getContent(nodeID));
				m_automaton.setType(newNode, rule.getGraph().getType(nodeID));




				// A both-sides node on a left-side insert is bound in the target graph. Other
				// nodes take the graph of the node they are reached from, or the source graph if
				// that node has no automaton node.
				if (type == 0 && (rule.getGraph().getType(nodeID) & IGraph.SIDE_MASK) == IGraph.SIDE_MASK) {

					m_automaton.setOperation(newNode, AutomatonGraph.BIND_OUT_RS);
					m_automaton.setGraph(newNode, GraphStore.TARGET);

				} else {
					m_automaton.setOperation(newNode, AutomatonGraph.BIND_OUT);

					if (nodeMapping.get(currentRuleNode) == null) {

						m_automaton.setGraph(newNode, GraphStore.SOURCE);

					} else {
						int val = m_automaton.getGraph(nodeMapping.get(currentRuleNode));
						m_automaton.setGraph(newNode, val);
					}
				}

				// The mapping is stored before inc is set, so inc reads the current node's entry,
				// which only changes if the edge is a self-loop.
				nodeMapping.put(nodeID, newNode);

				// If currentRuleNode is unmapped, unboxing null throws NullPointerException; it is
				// logged and the walk continues.
				try {
					m_automaton.setInc(newNode, nodeMapping.get(currentRuleNode));
				} catch (Exception e) {
					DB.println("s " + newNode + " " + nodeMapping + " nodeRule " + currentRuleNode + " " + m_automaton);
					e.printStackTrace();
				}

				state.addEdge(currentRuleNode, nodeID);

				m_automaton.createEdge(state.state, newNode);

				state.covered.set(nodeID);

				state.state = newNode;

				state = insertPartFrom(state, nodeID, expr, rule, nodeMapping, type);
			}
		}


		// follow incoming edges of the rule graph
		int[] in = rule.getGraph().getIn(currentRuleNode);

		// Incoming edges follow the same steps with the BIND_IN operations; here a missing mapping
		// is not caught.
		if (in != null) {
			for (int k = 1; k <= in[0]; k++) {
				int nodeID = in[k];

				if (!(expr.getNodes().contains(nodeID)))
					continue;

				if (state.covered.get(nodeID) && state.containsEdge(currentRuleNode, nodeID))
					continue;

				// On right-side inserts, variable nodes are logged before the side checks.
				if (type == 1) {

					if (rule.getGraph().isVariable(nodeID)) {
						DB.println("found var " + Environment.getValue(rule.getGraph().getContent(nodeID)) + " "
								+ state.state);
					}

				}

				if (type == 1 && (rule.getGraph().getType(nodeID) & IGraph.SIDE_MASK) == IGraph.SIDE_MASK)
					continue;

				if (type == 0 && (rule.getGraph().getType(nodeID) & IGraph.SIDE_MASK) == IGraph.RIGHTSIDE) {

					continue;

				}

				int newNode = m_automaton.createNode();
				m_automaton.setContent(newNode, rule.getGraph().getContent(nodeID));
				m_automaton.setType(newNode, rule.getGraph().getType(nodeID));


				if (type == 0 && (rule.getGraph().getType(nodeID) & IGraph.SIDE_MASK) == IGraph.SIDE_MASK) {

					m_automaton.setOperation(newNode, AutomatonGraph.BIND_IN_RS);
					m_automaton.setGraph(newNode, GraphStore.TARGET);

				} else {
					m_automaton.setOperation(newNode, AutomatonGraph.BIND_IN);

					if (nodeMapping.get(currentRuleNode) == null) {
						m_automaton.setGraph(newNode, GraphStore.SOURCE);
					} else {
						int val = m_automaton.getGraph(nodeMapping.get(currentRuleNode));
						m_automaton.setGraph(newNode, val);
					}
				}

				// Unlike the outgoing case, inc is set before the mapping is stored.
				m_automaton.setInc(newNode, nodeMapping.get(currentRuleNode));

				nodeMapping.put(nodeID, newNode);

				m_automaton.createEdge(state.state, newNode);

				state.addEdge(currentRuleNode, nodeID);

				state.covered.set(nodeID);

				state.state = newNode;

				state = insertPartFrom(state, nodeID, expr, rule, nodeMapping, type);

			}
		}
		return state;

	}

	/**
	 * Returns the live automaton, so later insert calls change what callers hold.
	 */
	public AutomatonGraph getAutomaton() {
		return m_automaton;
	}

	/**
	 * Debug output: each expression with its coverage, plus the sub-expressions of DICT
	 * expressions.
	 */
	public static void printExpressionsAndCoverage(Hashtable<Expression, BitSet> coverage) {

		DB.println("print all expressions with their coverage");

		for (Map.Entry<Expression, BitSet> element : coverage.entrySet()) {
			DB.println("" + element.getKey() + " " + element.getValue());
			if (element.getKey().getType() == Expression.DICT)
				DB.println("" + element.getKey() + " " + ((DictExpression) element.getKey()).m_expressions);
		}

	}

	/**
	 * Prints rows 0 to numbers.size()-1, which is every row of a matrix built in insert.
	 */
	private void printTransitionMatrix(Hashtable<Expression, Integer> numbers, BitSet[] transMatrix) {

		for (int i = 0; i < numbers.size(); i++) {
			DB.println("" + i + " " + transMatrix[i]);
		}
	}

	/**
	 * Current automaton state together with the rule nodes and edges covered so far.
	 */
	class State {

		public State() {
		}

		public State(int size) {
			covered = new BitSet(size);
		}

		/**
		 * The rule-graph nodes matched so far, indexed by rule node.
		 */
		BitSet covered;

		/**
		 * Walked rule edges, treated as undirected: each edge is stored once, under one of its
		 * ends, and containsEdge checks both.
		 */
		Hashtable<Integer, HashSet<Integer>> edgeCovered = new Hashtable<Integer, HashSet<Integer>>();


		/**
		 * The id of the automaton node that the next insertion attaches to.
		 */
		Integer state;

		@Override
		public Object clone() {
			// Copies the bit set and each edge set, so a branch can change its copy without
			// touching the original. The node id is an immutable Integer and is shared.
			State clone = new State();

			clone.covered = (BitSet) this.covered.clone();
			clone.state = this.state;

			clone.edgeCovered = new Hashtable<Integer, HashSet<Integer>>();
			for (Map.Entry<Integer, HashSet<Integer>> entry : edgeCovered.entrySet()) {

				clone.edgeCovered.put(entry.getKey(), (HashSet<Integer>) entry.getValue().clone());

			}

			return clone;
		}

		/**
		 * Adds to node1's set if it exists, else to node2's, else starts a new set under node1. So
		 * addEdge(5,3) after addEdge(3,5) finds the set under 3 and adds nothing new.
		 */
		public void addEdge(int node1, int node2) {
			HashSet<Integer> si = edgeCovered.get(node1);
			if (si != null) {
				si.add(node2);
				return;
			}
			si = edgeCovered.get(node2);
			if (si != null) {
				si.add(node1);
				return;
			}
			si = new HashSet<Integer>();
			si.add(node2);
			edgeCovered.put(node1, si);
		}

		public boolean containsEdge(int node1, int node2) {
			HashSet<Integer> si = edgeCovered.get(node1);
			if (si != null)
				if (si.contains(node2))
					return true;

			si = edgeCovered.get(node2);
			if (si != null)
				if (si.contains(node1))
					return true;

			return false;
		}

		@Override
		public String toString() {
			// Prints the node id and the covered node bits.
			return "s " + state + " edges " + covered;
		}

	}

}

package gc.algorithms;

import gc.model.CompareExpression;
import gc.model.ContentExpression;
import gc.model.Expression;
import gc.model.Rule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import rt.model.Graph;
import rt.util.DB;

/**
 * this builds a svp of expressions at a certain stage in the search space
 * exprssions are put in in a way that they only use nodes that are mybe only used later!
 * => if a situation can be build, there is a svp that generates sucha a situation
 *
 */
public class ExpressionOrderBuilder {


	/**
	 * build a svp that can create all nodes but excluded
	 * at the same time try to build a selection formula for targetExpr
	 */
	public static ArrayList<Expression> buildList(BitSet[] sets, Hashtable<Expression,Integer> exprIndex, Hashtable<Expression,BitSet> exprBits, Expression targetExpr, HashSet<Expression> excluded) {

		ArrayList<Expression> al = new ArrayList<Expression>();

		Hashtable<Integer,Expression> invExprIndex = inverseNumberOfExpressions(exprIndex);

		Stack<Integer> S = new Stack<Integer>();
		int start = exprIndex.get(targetExpr).intValue();

		// first find a svp that allows to compute all ContentExpressions but excludet

		// we maay need adtitional content expressions
		// such that every situation can be created ...
		// we assume that for a contentexpr all the necessary cond. are under it

		BitSet b = sets[start];

		// Children are pushed in ascending index order, so the highest index is popped first.
		for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
			// operate on index i here
			S.add(i);
		}
		// A target without children is its own only candidate.
		if (b.cardinality()==0) { S.add(start); }

		BitSet V=null;
		while (S.isEmpty()==false) {
			Integer N = S.pop();
			Expression e = invExprIndex.get(N);
			if (excluded.contains(e)) { continue; }
			// The first non-excluded content expression with nodes and a type other than 5 becomes
			// the seed; its bits start the coverage set V.
			if (e.getType()!=Expression.DICT&&(e instanceof ContentExpression)&&(((ContentExpression)e).getNodes().size()>0)) {

				// we may allow it to use this exprs
				// because there is sonce node stored

				al.add(e);
				// Cloned so that later changes to V cannot alter exprBits.
				V=(BitSet) exprBits.get(e).clone();
				break;
			} else {

				b = sets[N];

				for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
					S.add(i);
				}
			}
		}

		// Fallback: the first non-excluded candidate seeds V, whatever its type.
		if (al.size()==0) {

			// we have no selector expression
			// so we want to generate all

			S = new Stack<Integer>();
			// now see how much we can gain
			b = sets[start];
			for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
				// operate on index i here
				S.add(i);
			}
			if (b.cardinality()==0) { S.add(start); }
			while (S.isEmpty()==false) {
				int N = S.pop();
				Expression e = invExprIndex.get(N);
				if (excluded.contains(e)) { continue; }


				// we may allow it to use this exprs
				// because there is sonce node stored

				al.add(e);
				V=(BitSet) exprBits.get(e).clone();
				break;

			}
		}

		boolean gain = true;

		// Each pass adds at most one expression and then restarts from the target's children.
		// Already-listed expressions are never added again, so the number of passes is bounded by
		// the number of expressions.
		while (gain==true) {
			gain=false;
			S.clear();
			// now see how much we ca gain
			b = sets[start];
			for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
				// operate on index i here
				S.add(i);
			}
			while (S.isEmpty()==false) {
				int N = S.pop();
				Expression e = invExprIndex.get(N);
				if (excluded.contains(e)) { continue; }
				// Only types 0 to 4 and content expressions with nodes can be added. Any other
				// expression is only descended through to reach its children.
				if (e.getType()!=Expression.OR&&
						e.getType()!=Expression.BRACE&&
						e.getType()!=Expression.EXISTS&&
						e.getType()!=Expression.AND&&e.getType()!=Expression.NOT&&(!(e instanceof ContentExpression)||(((ContentExpression)e).getNodes().size()<=0)))
				{
					DB.println("did not process ? "+e.getType() + " e " + e);
					b = sets[N];
					for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
						S.add(i);
					}
					continue;
				}

				// V is never widened in this method, so every later addition must share a bit with
				// the first expression picked, not with the growing list.
				if(al.contains(e)==false&&(V.intersects(exprBits.get(e)))) {
					al.add(e);
					gain=true;
					break;
				}

			}
		} //end while gain

		return al;
	}


	/**
	 * Like buildList, but it first builds a dependency graph. An expression is only added once all
	 * its transitive predecessors are listed, excluded, or the target. Coverage V grows with each
	 * addition.
	 */
	public static ArrayList<Expression> buildList2(Rule r, BitSet[] sets, Map<Expression,Integer> exprIndex, Hashtable<Expression,BitSet> exprBits, Expression targetExpr, Set<Expression> excluded) {


		Graph g = new Graph();
		Hashtable<Integer,Integer> ht = new Hashtable<Integer,Integer>();

		// create all nodes
		for(Map.Entry<Expression,Integer> e : exprIndex.entrySet()) {
			if (excluded.contains(e.getKey())) { continue; }
			int node = g.createNode();
			g.setContent(node, e.getValue());
			ht.put(e.getValue(),node);
		}

		for(Map.Entry<Expression,Integer> e1 : exprIndex.entrySet()) {
			for(Map.Entry<Expression,Integer> e2 : exprIndex.entrySet()) {
				// An excluded expression has no node, so it takes part in no edge.
				if (e1.getKey()==e2.getKey()||excluded.contains(e1.getKey())||excluded.contains(e2.getKey())) { continue; }


				// An expression of type 5 gets an edge to every expression it contains, so it is
				// scheduled before them.
				if (e1.getKey().containsExpression(e2.getKey())&&(e1.getKey().getType()==Expression.DICT)) {
					// order an expression of type 5 before the expressions it contains
					g.createEdge(ht.get(e1.getValue()), ht.get(e2.getValue()));
				}

				// vars must be computed from ContentExpression
				// before they were used (in selections)

				Set<Integer> vars = e1.getKey().getNeededVars();
				if (vars==null) { continue; }

				boolean ok = false;

				// e2 supplies a var when e2 is a content expression whose nodes include a var that
				// e1 needs and that e2 does not need itself. Example: e1 needs {3}, e2 has nodes
				// {3,4} and needs {4}, which gives the edge e2 -> e1.
				if (e2.getKey() instanceof ContentExpression) {
					for(Integer in : ((ContentExpression)e2.getKey()).getNodes()) {
						if (vars.contains(in)) {
							if (e2.getKey().getNeededVars()!=null) {
								if (e2.getKey().getNeededVars().contains(in)==false) {
									ok=true; break;
								}
							}
						}
					}
				}

				if (ok==true) {
					// e2 will provide one requried vars
					g.createEdge(ht.get(e2.getValue()), ht.get(e1.getValue()));
				}



			}
		}

		// Must run after all edges exist, because getIn is only read below.
		g.buildIn();


		Hashtable<Integer,Expression> invExprIndex = inverseNumberOfExpressions(exprIndex);
		ArrayList<Expression> al = new ArrayList<Expression>();

		Stack<Integer> S = new Stack<Integer>();
		int start = exprIndex.get(targetExpr).intValue();

		// first find a svp that allows to compute all ContentExpressions

		// we maay need adtitional content expressions
		// such that every situation can be created ...
		// we assume that for a contentexpr all the necessary cond. are under it

		BitSet b = sets[start];

		for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
			// operate on index i here
			S.add(i);
		}
		if (b.cardinality()==0) { S.add(start); }

		BitSet V=null;
		Expression first=null;
		while (S.isEmpty()==false) {
			Integer N = S.pop();
			Expression e = invExprIndex.get(N);
			if (excluded.contains(e)) { continue; }
			if (first==null) { first=e; }
			if (e.getType()!=Expression.DICT&&(e instanceof ContentExpression)&&(((ContentExpression)e).getNodes().size()>0)) {

				// we may allow it to use this exprs
				// because there is sonce node stored

				al.add(e);
				V=(BitSet) exprBits.get(e).clone();
				break;
			} else {

				b = sets[N];

				for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
					S.add(i);
				}
			}
		}
		// Fallback as in buildList: the first non-excluded candidate seeds V, whatever its type.
		if (al.size()==0&&first!=null) {
			al.add(first);
			V=(BitSet) exprBits.get(first).clone();
		}

		DB.println("stack " + al);

		S.clear();
		// now see how much we ca gain
		b = sets[start];
		for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
			// operate on index i here
			S.add(i);
		}
		// Bounds deferrals: each blocked pop re-queues while lastSize >= 0, and a successful add
		// resets it. Example: with 3 entries, four consecutive blocked pops are re-queued and the
		// fifth is dropped, so the loop ends even when nothing can be scheduled.
		int lastSize = S.size();
		noElement:

			while (S.isEmpty()==false) {
				Integer N = S.pop();
				Expression e = invExprIndex.get(N);
				if (excluded.contains(e)) { continue; }
				// Entries pushed more than once are only added once.
				if (al.contains(e)) { continue; }

				DB.println("try expression " + e);

				if((V.intersects(exprBits.get(e)))) {

					Integer NN = ht.get(N);
					// NN is node nr in graph
					HashSet<Integer> pred = getAllIn(g,g.getIn(NN.intValue()));
					DB.println("allin " + pred + " of " + NN);
					for(Integer pre :pred) {
						// pre is predecessor, which yet must be in the list
						if (al.contains(invExprIndex.get(g.getContent(pre)))==false&&excluded.contains(invExprIndex.get(g.getContent(pre)))==false&&targetExpr!=invExprIndex.get(g.getContent(pre))) {
							// one predecessor is not yet in the list
							// => skip (schedule when another time around

							if (lastSize>=0) {
								// Re-queues at the bottom of the stack, so every other pending
								// entry is tried before this one comes back.
								S.insertElementAt(N, 0);
							}
							lastSize--;

							continue noElement;
						}
					}
					DB.println("ok add " + e);
					al.add(e);
					lastSize=S.size();
					// Each added expression widens V and pushes its own children, so the
					// expressions below it become reachable.
					V.or((BitSet)exprBits.get(e).clone());

					// now add more
					b = sets[N];
					for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
						// operate on index i here
						S.add(i);
					}

				}

			}

		return al;



	}

	/**
	 * Collects all transitive predecessors of the nodes in the array in.
	 */
	private static HashSet<Integer> getAllIn(Graph g, int[] in) {
		return getAllIn(g,in,new HashSet<Integer>());
	}
	private static HashSet<Integer> getAllIn(Graph g, int[] in, HashSet<Integer> hs) {
		// A null array means the node has no predecessors.
		if (in==null) { return hs; }

		// in[0] holds the count; the node numbers sit at positions 1 to in[0].
		for(int i=1;i<=in[0];i++) {
			// The visited set stops recursion on cycles and on shared predecessors.
			if (hs.contains(in[i])) { continue; }
			hs.add(in[i]);
			getAllIn(g,g.getIn(in[i]),hs);

		}
		return hs;
	}

	/**
	 * Assumes distinct index values; if two expressions share one, only one of them survives in
	 * the inverse map.
	 */
	private static Hashtable<Integer,Expression> inverseNumberOfExpressions(Map<Expression,Integer> exprIndex) {
		// get an inverse index of expresions
		Hashtable<Integer,Expression> ht = new Hashtable<Integer,Expression>();
		for(Map.Entry<Expression,Integer> e : exprIndex.entrySet()) {
			ht.put(e.getValue(),e.getKey());
		}
		return ht;
	}

	/**
	 * Combines buildList and buildList2. The seed must have its predecessors satisfied, and every
	 * later addition also needs all of its needed vars already present in V.
	 */
	public static ArrayList<Expression> buildList3(Rule r, BitSet[] sets, Hashtable<Expression,Integer> exprIndex, Hashtable<Expression,BitSet> exprBits, Expression targetExpr, HashSet<Expression> excluded) {


		Graph g = new Graph();
		Hashtable<Integer,Integer> ht = new Hashtable<Integer,Integer>();

		// create all nodes
		for(Map.Entry<Expression,Integer> e : exprIndex.entrySet()) {
			if (excluded.contains(e.getKey())) { continue; }
			int node = g.createNode();
			g.setContent(node, e.getValue());
			ht.put(e.getValue(),node);
		}

		for(Map.Entry<Expression,Integer> e1 : exprIndex.entrySet()) {
			for(Map.Entry<Expression,Integer> e2 : exprIndex.entrySet()) {
				// An excluded expression has no node, so it takes part in no edge.
				if (e1.getKey()==e2.getKey()||excluded.contains(e1.getKey())||excluded.contains(e2.getKey())) { continue; }


				if (e1.getKey().containsExpression(e2.getKey())&&(e1.getKey().getType()==Expression.DICT)) {
					// order an expression of type 5 before the expressions it contains
					g.createEdge(ht.get(e1.getValue()), ht.get(e2.getValue()));
				}

				// vars must be computed from ContentExpression
				// before they were used (in selections)

				Set<Integer> vars = e1.getKey().getNeededVars();
				if (vars==null) { continue; }

				boolean ok = false;
				if (e2.getKey() instanceof ContentExpression) {
					for(Integer in : ((ContentExpression)e2.getKey()).getNodes()) {
						if (vars.contains(in)) {
							if (e2.getKey().getNeededVars()!=null) {
								if (e2.getKey().getNeededVars().contains(in)==false) {
									ok=true; break;
								}
							}
						}
					}
				}

				if (ok==true) {
					// e2 will provide one requried vars
					g.createEdge(ht.get(e2.getValue()), ht.get(e1.getValue()));
				}



			}
		}

		g.buildIn();


		Hashtable<Integer,Expression> invExprIndex = inverseNumberOfExpressions(exprIndex);
		ArrayList<Expression> al = new ArrayList<Expression>();

		Stack<Integer> S = new Stack<Integer>();
		int start = exprIndex.get(targetExpr).intValue();

		// first find a svp that allows to compute all ContentExpressions

		// we maay need adtitional content expressions
		// such that every situation can be created ...
		// we assume that for a contentexpr all the necessary cond. are under it

		BitSet b = sets[start];

		for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
			// operate on index i here
			S.add(i);
		}
		if (b.cardinality()==0) { S.add(start); }

		BitSet V=null;
		searchNode:
		while (S.isEmpty()==false) {
			Integer N = S.pop();
			Expression e = invExprIndex.get(N);
			if (excluded.contains(e)) { continue; }

			if (e.getType()!=Expression.DICT&&(e instanceof ContentExpression)&&(((ContentExpression)e).getNodes().size()>0)) {

				// we may allow it to use this exprs
				// because there is sonce node stored



				Integer NN = ht.get(N);
				// NN is node nr in graph
				HashSet<Integer> pred = getAllIn(g,g.getIn(NN.intValue()));
				for(Integer pre :pred) {
					// pre is predecessor, which yet must be in the list
					if (al.contains(invExprIndex.get(g.getContent(pre)))==false&&excluded.contains(invExprIndex.get(g.getContent(pre)))==false&&targetExpr!=invExprIndex.get(g.getContent(pre))) {
						// A content expression whose predecessors are not all satisfied is dropped
						// here, and its children are not explored either.
						continue searchNode;
					}
				}
				al.add(e);
				V=(BitSet) exprBits.get(e).clone();
				break;
			} else {

				b = sets[N];

				for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
					S.add(i);
				}
			}
		}



		if (al.size()==0) {

			// we have no selector expression
			// so we want to generate all

			S = new Stack<Integer>();
			// now see how much we can gain
			b = sets[start];
			for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
				// operate on index i here
				S.add(i);
			}
			if (b.cardinality()==0) { S.add(start); }
			while (S.isEmpty()==false) {
				int N = S.pop();
				Expression e = invExprIndex.get(N);
				if (excluded.contains(e)) { continue; }


				// we may allow it to use this exprs
				// because there is sonce node stored

				al.add(e);
				V=(BitSet) exprBits.get(e).clone();
				break;

			}
		}

		boolean gain = true;

		while (gain==true) {
			gain=false;
			S.clear();
			// now see how much we ca gain
			b = sets[start];
			for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
				// operate on index i here
				S.add(i);
			}

			int lastSize = S.size();
			noElement:

			while (S.isEmpty()==false) {
				Integer N = S.pop();
				Expression e = invExprIndex.get(N);
				if (excluded.contains(e)) { continue; }

				Integer NN = ht.get(N);
				// NN is node nr in graph
				HashSet<Integer> pred = getAllIn(g,g.getIn(NN.intValue()));
				for(Integer pre :pred) {
					// pre is predecessor, which yet must be in the list
					if (al.contains(invExprIndex.get(g.getContent(pre)))==false&&excluded.contains(invExprIndex.get(g.getContent(pre)))==false&&targetExpr!=invExprIndex.get(g.getContent(pre))) {

						// Same deferral bound as in buildList2; lastSize is reset at the start of
						// every pass.
						if (lastSize>=0) {
							S.insertElementAt(N, 0);
						}
						lastSize--;

						continue noElement;
					}
				}



				// Unlike buildList, a CompareExpression is also accepted as a candidate here.
				if (e.getType()!=Expression.OR&&
						e.getType()!=Expression.BRACE&&
						e.getType()!=Expression.EXISTS&&
						e.getType()!=Expression.AND&&e.getType()!=Expression.NOT&&(!(e instanceof CompareExpression))&&(!(e instanceof ContentExpression)||(((ContentExpression)e).getNodes().size()<=0)))
				{

					DB.println("did not process ? "+e.getType() + " e " + e);
					b = sets[N];
					for(int i=b.nextSetBit(0); i>=0; i=b.nextSetBit(i+1)) {
						S.add(i);
					}
					continue;
				}



				if(al.contains(e)==false&&(V.intersects(exprBits.get(e)))) {

					// Every needed var must already be a bit in V. Otherwise the expression is
					// skipped for this pass only, and a later pass may accept it once V has grown.
					Set<Integer> vars = e.getNeededVars();
					if (vars!=null) {
						// then make sure that those vars are available ...
						for(Integer va : vars) {
							if (V.get(va)==false)  {
								continue noElement;
							}
						}
					}



					al.add(e);
					// V is a clone, so widening it leaves the entries in exprBits unchanged.
					V.or(exprBits.get(e));
					gain=true;
					break;
				}

			}
		} //end while gain

	return al;
	}

}

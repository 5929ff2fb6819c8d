package rt.algorithm;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Stack;

import rt.model.Environment;
import rt.model.Graph;
import rt.model.IGraph;
import rt.util.DB;

/**
 * Edges are stored as type 1 nodes whose first out is the edge target, and type 0 nodes are normal
 * nodes. Bridges carry BRIDGE content, and package markers carry START or END content.
 */
public class Topologic {

	private final static String END = "E";
	private final static String START = "S";
	private final static String BRIDGE = "b";

	/**
	 * Transformation algorithm which transforms an hierarchical plan into a
	 * directed plan: <br>
	 * - for each Package in the hierarchial plan, two Nodes a and b are created
	 * in the directed plan<br>
	 * - nodes which only occur inside of a package X are added to the result
	 * plan with an edge leading from X a and an edge leading from them to X b<br>
	 * - Nodes which occur in several packages get added to the resulting plan
	 * only once and get connected to the package even if they occur in more
	 * than one package<br>
	 * - bridging edges between nodes (or the start and end-nodes) in the plan
	 * are added to preserve the order of the nodes<br>
	 * - Each package of the plan is transformed in the above way.
	 * 
	 * @param plan
	 * @return the directed plan
	 */
	public static IGraph hierarchial2direct(final IGraph plan) {

		plan.buildIn();
		// get a list of all package nodes
		final int packageCount = Hierarchy.packageCount(plan);
		final Graph directlyPlan = new Graph(plan.size() + packageCount);
		final int[] packages = new int[packageCount];
		int packageBookMark = 0;

		// holds references to the Nodes in hierarchial plan
		final HashMap<Integer, Integer> uniqueNodes = new HashMap<Integer, Integer>();
		// maps nodes in hierarchical plan to package nodes in directionalPlan
		final HashMap<Integer, int[]> resultingPackagesMapping = new HashMap<Integer, int[]>();
		final int startST = Environment.content(START);
		final int endST = Environment.content(END);
		final int bridgeST = Environment.content(BRIDGE);

		// Each package becomes a start and an end node, and each type 0 node is copied once. Other
		// nodes, such as edge nodes, are not copied.
		for (int i = 0; i < plan.size(); i++) {
			if (Hierarchy.isPackage(plan, i)) {
				packages[packageBookMark++] = i;
				// add representative start and end nodes for this package to
				// the directional plan
				final int[] packageField = new int[2];
				packageField[0] = directlyPlan.createNode();
				directlyPlan.setContent(packageField[0], startST);
				packageField[1] = directlyPlan.createNode();
				directlyPlan.setContent(packageField[1], endST);

				resultingPackagesMapping.put(i, packageField);

			} else if (plan.getType(i) == IGraph.NODE) {
				final int tmp = directlyPlan.createNode();
				directlyPlan.setContent(tmp, plan.getContent(i));
				uniqueNodes.put(i, tmp);
			}
		}
		
		// the edges below are read from every node of the plan
		final int vertexCount = plan.size();

		// for every package get the containing nodes
		final int[][] subPackages = new int[packageCount][];
		for (int i = 0; i < packageCount; i++) {
			subPackages[i] = Hierarchy.subpackageNodes(plan, packages[i]);
		}
		for (int i = 0; i < packageCount; i++) { // for every package
			final int[] pckgElements = Hierarchy.packageNodes(plan, packages[i]);

			// initialize boolean fields
			// containsInIncomingEdges[i] checks if the subPackage contains any
			// incoming edges for
			// package node i
			final boolean[] containsInIncomingEdges = new boolean[pckgElements.length];
			final boolean[] containsOutGoingEdges = new boolean[pckgElements.length];

			// An edge whose target is an element of this package marks that target as having an
			// incoming edge. Its source, if also an element, is marked as having an outgoing edge.
			for (int subPackage = 0; subPackage < subPackages[i].length; subPackage++) { // for all subPackages do
				final int outgoings = plan.getOutCount(subPackages[i][subPackage]);
				for (int j = 0; j < outgoings; j++) {
					final int id = plan.getOut(subPackages[i][subPackage], j);

					if (plan.getType(id) == IGraph.EDGE) { // if outgoing edge is incoming to a sub package

						final int packagePointer = plan.getOut(id, 0); // get reference	of succsessor from sub package

						for (int m = 0; m < pckgElements.length; m++) { // for all nodes in located in current package
						if (packagePointer == pckgElements[m]) { // if node in package
							// is successor

								containsInIncomingEdges[m] = true; 

								for (int p = 0; p < pckgElements.length; p++) {
									if (subPackages[i][subPackage] == pckgElements[p]) {
										containsOutGoingEdges[p] = true;

									}

								}
							}

						}

					}
				}
			}

			// get start node of current package in resulting plan
			final int startNode = resultingPackagesMapping.get(packages[i])[0];
			// get end node of current package in resulting plan
			final int endNode = resultingPackagesMapping.get(packages[i])[1];
			for (int m = 0; m < pckgElements.length; m++) { // for all elements of current package
				// A nested package is hung between this package's start and end through its own
				// start and end nodes; the in and out flags are not used for it.
				if (Hierarchy.isPackage(plan,pckgElements[m])&&pckgElements[m]!=packages[i]) { // element is package
					final int bridge1 = directlyPlan.createNode(IGraph.EDGE); // add bridge from start node to the sub package start
					directlyPlan.setContent(bridge1, bridgeST);
					directlyPlan.createEdge(startNode, bridge1);
					directlyPlan.createEdge(bridge1, resultingPackagesMapping.get(pckgElements[m])[0]);
					
					final int bridge3 = directlyPlan.createNode(IGraph.EDGE); // add bridge from the sub package end to end node
					directlyPlan.setContent(bridge3, bridgeST);
					directlyPlan.createEdge(resultingPackagesMapping.get(pckgElements[m])[1], bridge3);
					directlyPlan.createEdge(bridge3, endNode);
					continue;
				}
				// Elements with no marked incoming edge hang off the start node, and those with no
				// marked outgoing edge lead to the end node, so every element lies between them.
				// An element with neither gets both bridges.
				if (!containsInIncomingEdges[m]) { // no incoming edges exist
					final int bridge = directlyPlan.createNode(IGraph.EDGE); // add bridge
																		// from start node
																		// to node
					directlyPlan.setContent(bridge, bridgeST);
					directlyPlan.createEdge(startNode, bridge);
					directlyPlan.createEdge(bridge, uniqueNodes.get(pckgElements[m]));

				}

				if (!containsOutGoingEdges[m]) { // all nodes with no outgoing edges must be
											// connected to the end node of the package
					final int bridge2 = directlyPlan.createNode(IGraph.EDGE); // add bridge
																		// from node
																		// to end node
					directlyPlan.setContent(bridge2, bridgeST);
					directlyPlan.createEdge(uniqueNodes.get(pckgElements[m]), bridge2);
					directlyPlan.createEdge(bridge2, endNode);

				}

			}

		}

		// now build the edges of the plan
		// for all nodes which occur only in one package we connect all
		// outgoing edges
		// from the unique node i to unique node i' from different packages
		// via the path unique_node i ->start(package i) -> end(package i) ->
		// unique_node i'
		// for all unique nodes i and i' from different packages
		// For nodes which occur in several packages we proceed as follows:
		// All nodes with no outgoing edges connect to the end node of all
		// packages they are contained in
		// All nodes with no incoming edges connect to the start node of all
		// packages they are contained in
		for (int i = 0; i < vertexCount; i++) {
			if (plan.getType(i) == IGraph.NODE) {

				if (plan.getOutCount(i) == 0) { // if there are no outgoing
												// edges ignore
					continue;

				} else {
					final int outgoingEdges = plan.getOutCount(i);
					for (int j = 0; j < outgoingEdges; j++) {
						final int successor = plan.getOut(i, j);
						// A type 1 successor is an edge node; its first out is the edge's target.
						if (plan.getType(successor) == IGraph.EDGE) { // if the successor i a package
							// get the unique node in the package
							final int uniqueNode = plan.getOut(successor, 0);
							
							// (1) get list from node to root
							final int[] iLevelShort = Hierarchy.getPath2Top(plan, i);
							final int[] uniqueLevelShort = Hierarchy.getPath2Top(plan, uniqueNode);
							boolean connectionFound = false;
							// The first entry of i's path that also occurs on the target's path is
							// the only one bridged, because connectionFound ends the outer loop.
							for (int k = 0; k < iLevelShort.length; k++) { // (2) go to the top of current
											// node and check
								// if the unique node
								// occurs from the same root
								// level

								for (int p = 0; p < uniqueLevelShort.length; p++) {

									if (iLevelShort[k] == uniqueLevelShort[p]) {
										// The bridge runs from the entry just below the common one
										// on each side; a package is left by its end node and
										// entered by its start node. With paths [i, A, R] and [u,
										// B, R] it runs from end(A) to start(B); with [i, A] and
										// [u, A] it runs from i to u.
										int srcStartNode;
										int toStartNode;
										// get the start node of the
										// source node
										if (k > 0) {
											if (Hierarchy.isPackage(plan, iLevelShort[k - 1])) {
												// the source comes from a
												// package: use its end node
												srcStartNode = resultingPackagesMapping.get(iLevelShort[k - 1])[1];

											} else {
												// incoming edge comes
												// from a normal node
												// get corresponding
												// directed plan node
												// from uniquNodes
												srcStartNode = uniqueNodes.get(iLevelShort[k - 1]);
											}
										} else {

											if (Hierarchy.isPackage(plan, iLevelShort[0])) {
												// source start is
												// package end mapping
												srcStartNode = resultingPackagesMapping.get(iLevelShort[0])[1];
											} else {
												// source start Node is
												// mapped node of source
												// unique node in
												// directional plan
												srcStartNode = uniqueNodes.get(iLevelShort[0]);
											}
										}
										// we have the start node of
										// the source Node now get
										// the destination node

										if (p > 0) {
											if (Hierarchy.isPackage(plan, uniqueLevelShort[p - 1])) {
												// target start node is
												// the package start
												// mapping
												toStartNode = resultingPackagesMapping.get(uniqueLevelShort[p - 1])[0];
												
											} else {
												// target start node is
												// mapping of unique
												// node in directional
												// plan
												toStartNode = uniqueNodes.get(uniqueLevelShort[p - 1]);
											}
										} else {
											if (Hierarchy.isPackage(plan, uniqueLevelShort[0])) {
												toStartNode = resultingPackagesMapping.get(uniqueLevelShort[0])[0];
											} else {
												toStartNode = uniqueNodes.get(uniqueLevelShort[0]);
											}
										}
										// found unique Id's in the same
										// hierarchial level
										connectionFound = true;
										// now connect the start nodes of
										// the two node termini
										final int bridgeNode = directlyPlan.createNode(IGraph.EDGE);
										directlyPlan.setContent(bridgeNode, bridgeST);
										directlyPlan.createEdge(srcStartNode, bridgeNode);

										directlyPlan.createEdge(bridgeNode, toStartNode);

										break;
									}

								}

								if (connectionFound) {
									break;
								}
							}
						}

					}
				}
				
			}
		}

		return directlyPlan;
	}

	/**
	 * This function sorts a directed graph with bridging edges and returns a
	 * list of directed graphs without bridging edges. <br>
	 * The Sorting Algorithm orders all nodes in the input graph so that each
	 * resulting graph holds an ascending node-chain. However if the ammount of
	 * possible permutations exceeds MAX the algorithm tries to permutate as
	 * many unique chains possible never majoring MAX!
	 * 
	 * @param input
	 *            A directed graph with bridging nodes as a plan hierarchy
	 * @param MAX
	 *            the limit of linear orders to search
	 * @return a list of graphs with the linear orders, without the start and
	 *         end nodes generated from transform methode
	 */
	public static ArrayList<IGraph> sort(final IGraph input, final int MAX) {

		// One partial order: linear lists the chosen nodes in order, and deleted marks them so
		// later candidate sets skip them.
		class LinResult {
			TIntArrayList linear = new TIntArrayList();
			BitSet deleted;
		}

		final ArrayList<IGraph> topologicDirectedGraphs = new ArrayList<IGraph>();
		final ArrayList<LinResult> intermediateResults = new ArrayList<LinResult>();

		// This is a depth-first search over partial orders; each popped entry is extended by one
		// candidate.
		final Stack<LinResult> layerStack = new Stack<LinResult>();

		// The max number of possible linear orders is (ammount of nodes)!
		// if the ammound of nodes is higher than MAX we limit the number of
		// permutations with a max ammount of permutations not higher than MAX!
		final LinResult e = new LinResult();
		e.deleted = new BitSet();
		layerStack.push(e);

		// begin search for linear orders
		while (!layerStack.isEmpty()) {
			final LinResult currentLayer = layerStack.pop();

			final BitSet possibleNodes = getNodesWithoutIn(input, currentLayer.deleted);

			// No candidates left means the order is complete. Nodes on a bridge cycle never become
			// candidates, so such an order omits them.
			if (possibleNodes.cardinality() == 0) {
				intermediateResults.add(currentLayer);

			} else {

				// Branching happens only while open and finished orders together stay below MAX;
				// past that, each order is finished along its first candidate. For example, three
				// normal nodes with no bridges give all 3! = 6 orders when MAX is large enough.
				if ((layerStack.size() + intermediateResults.size()) < MAX) {
					// A single candidate extends this entry in place, with no copy.
					if (possibleNodes.cardinality() == 1) {
						final int treeWay = possibleNodes.nextSetBit(0);
						currentLayer.deleted.set(treeWay);
						currentLayer.linear.add(treeWay);
						layerStack.push(currentLayer);
						continue;
					}

					// add Nodes to next step and push it to stack
					int chosen = possibleNodes.nextSetBit(0);
					while (chosen >= 0) {

						final LinResult nextLayer = new LinResult();
						nextLayer.linear = (TIntArrayList) currentLayer.linear.clone();
						nextLayer.deleted = (BitSet) currentLayer.deleted.clone();
						nextLayer.deleted.set(chosen);
						nextLayer.linear.add(chosen);
						layerStack.add(nextLayer);

						// Open and finished orders together reach MAX at the most.
						if ((layerStack.size() + intermediateResults.size()) >= MAX) {
							break;
						}
						chosen = possibleNodes.nextSetBit(chosen + 1);

					}

				} else { //  we reached our max, so we only follow a single linear-chian from here
					// to the end which will later be resolved by the end step
					// where the paths are converted into Graphs with bridging
					// edges.
					final int chosen = possibleNodes.nextSetBit(0);
					currentLayer.deleted.set(chosen);
					currentLayer.linear.add(chosen);
					layerStack.push(currentLayer);

				}
			}
		}

		for (final LinResult entry : intermediateResults) {
			if (entry.linear.size() == 0) {
				DB.println("graph is 0 this should never be the case");
				continue;
			}

			// START and END markers are dropped. Only contents are copied, so the result graphs
			// use fresh node ids.
			final TIntArrayList noStart = new TIntArrayList();
			for (int i = 0; i < entry.linear.size(); i++) {
				if (input.getContent(entry.linear.get(i)) != Environment.content(START)
						&& input.getContent(entry.linear.get(i)) != Environment.content(END)) {

					noStart.add(entry.linear.get(i));
				}
			}

			// An order of START and END markers alone has no node to chain.
			if (noStart.size() == 0) {
				continue;
			}

			// The order becomes a chain n0 -> bridge -> n1 -> bridge -> ..., where each bridge is
			// a type 1 node with BRIDGE content.
			final IGraph g = new Graph();
			int node1 = g.createNode();
			g.setContent(node1, input.getContent(noStart.get(0)));
			for (int i = 1; i < noStart.size(); i++) {

				final int node2 = g.createNode();
				g.setContent(node2, input.getContent(noStart.get(i)));
				// add bridging edge to graph
				final int bridging = g.createNode(IGraph.EDGE);
				g.setContent(bridging, Environment.content(BRIDGE));
				g.createEdge(node1, bridging);
				g.createEdge(bridging, node2);
				node1 = node2;

			}

			topologicDirectedGraphs.add(g);
		}

		return topologicDirectedGraphs;

	}

	/**
	 * Identifies the nodes which are not deleted and have no incoming bridge
	 * edge from a node that is not deleted. In addition all nodes with their
	 * type unequal to normal are left out too!
	 */
	private static BitSet getNodesWithoutIn(final IGraph input, final BitSet deleted) {
		// Non-normal nodes are marked, along with targets of bridges leaving live normal nodes,
		// plus the deleted nodes; the flip then leaves live normal nodes without an incoming
		// bridge from a live node. Bridges from deleted nodes no longer count.
		final BitSet currentNodesWithoutIncomming = new BitSet(input.size());
		for (int i = 0; i < input.size(); i++) { // for all nodes in graph

			if (input.getType(i) != IGraph.NODE) {
				currentNodesWithoutIncomming.set(i); // set field true to skip these field later on
				// this_node get deleted because it is not normal
			}
			if (deleted.get(i)) { // if deleted true then skip processing at tihs point
				continue;
			}
			final int outCounter = input.getOutCount(i); //get number of out edges

			if (outCounter == 0 || input.getType(i) != IGraph.NODE) {
				continue; // return no incomings

			} else {

				for (int j = 0; j < outCounter; j++) {
					final int node = input.getOut(i, j);
					if (input.getType(node) == IGraph.EDGE && Environment.content(BRIDGE) == input.getContent(node)) { // if found bridges edge
						final int successorNode = input.getOut(node, 0);
						if (!deleted.get(successorNode)) { // check if successor
															// was
							// not already deleted. If not add to
							// possible node...
							currentNodesWithoutIncomming.set(successorNode);
						}

					}

				}

			}
		}
		currentNodesWithoutIncomming.or(deleted); // add deleted nodes to possible nodes
		currentNodesWithoutIncomming.flip(0, input.size()); // flip possible Nodes to get thoose
														// who have no in...
		return currentNodesWithoutIncomming;

	}

}

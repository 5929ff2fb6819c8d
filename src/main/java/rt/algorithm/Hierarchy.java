/*
 * Answers package questions on an IGraph in which a node is a package when at least one of its out
 * elements has type exactly PACKAGE. Members are reached through each out element's first target.
 * subpackageNodes gathers members transitively with a stack and a visited set, packageNodes
 * gathers only the direct members, and getPath2Top climbs from a node through incoming PACKAGE
 * elements to its ancestors.
 */
package rt.algorithm;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntStack;

import rt.model.IGraph;

public class Hierarchy {

    /**
     * Counts nodes, not package elements; the break ensures that each node is counted once however
     * many PACKAGE elements it has.
     */
    public final static int packageCount(IGraph g) {
        int packages = 0;
        for (int i = 0; i < g.size(); i++) {
            int outCount = g.getOutCount(i);
            if (outCount != 0) {
                for (int j = 0; j < outCount; j++)
                    if (g.getType(g.getOut(i, j)) == IGraph.PACKAGE) {
                        packages++;
                        break;
                    }
            }
        }
        return packages;
    }

    public final static boolean isPackage(IGraph g, int nodeId) {
        int outCount = g.getOutCount(nodeId);
        if (outCount == 0) return false;
        for (int j = 0; j < outCount; j++)
            if (g.getType(g.getOut(nodeId, j)) == IGraph.PACKAGE) {
                return true;
            }
        return false;
    }


    /**
     * Follows every out element, whatever its kind, and descends further only into members that
     * are packages themselves. The visited set stops cycles. The start node appears in the result
     * only if some member leads back to it.
     */
    public final static int[] subpackageNodes(IGraph g, int packageId) {
        TIntHashSet hs = new TIntHashSet();
        TIntStack stack = new TIntStack();
        stack.push(packageId);

        while (stack.size() > 0) {
            int curId = stack.pop();
            int outCount = g.getOutCount(curId);
            for (int k = 0; k < outCount; k++) {
                // getOut(node, k) is zero-based here; the member is the first target of the k-th
                // out element.
                int next = g.getOut(g.getOut(curId, k), 0);
                if (!hs.contains(next)) {
                    hs.add(next);
                    if (isPackage(g, next))
                        stack.push(next);
                }
            }
        }
        return hs.toArray();
    }

    public final static int[] packageNodes(IGraph g, int packageId) {
        TIntHashSet hs = new TIntHashSet();
        int outCount = g.getOutCount(packageId);
        for (int k = 0; k < outCount; k++) {
            hs.add(g.getOut(g.getOut(packageId, k), 0));
        }

        return hs.toArray();
    }

    /**
     * Collects the node followed by its chain of hierarchic parents up to the top.
     *
     * @param g      - graph
     * @param nodeId - nodeId.
     * @return the node id and the ids of its ancestors
     */
    public static int[] getPath2Top(IGraph g, int nodeId) {
        TIntArrayList path = new TIntArrayList();
        path.add(nodeId);
        getPath2Top(g, nodeId, path);
        return path.toNativeArray();
    }

    /**
     * Follows only the first incoming PACKAGE element of a node and takes that element's first
     * incoming node as the parent. It stops at a node with no such element, or when the parent is
     * already on the path. For example, node 9 in package 4, which is inside package 1, yields [9,
     * 4, 1].
     */
    private static void getPath2Top(IGraph g, int curNode, TIntArrayList path) {
        int inCount = g.getInCount(curNode);
        for (int j = 0; j < inCount; j++) {
            if (g.getType(g.getIn(curNode, j)) != IGraph.PACKAGE) continue;
            int cont = g.getIn(curNode, j);
            if (!path.contains(g.getIn(cont, 0))) {
                path.add(g.getIn(cont, 0));
                getPath2Top(g, g.getIn(cont, 0), path);
            }
            break;
        }
    }
}

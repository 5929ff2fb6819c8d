/*
 * Renders graphs and automata as text for inspection. The str overloads walk an IGraph whose nodes
 * reach their targets through typed intermediate elements, and write each plain node with its
 * edges, attributes, package members and correspondences in a brace syntax. A second pass lists
 * nodes that the first pass never wrote. The ContentExpression variant does the same for a chosen
 * subset of nodes and adds side markers. state and state2str dump an AutomatonGraph's states and
 * successors, and instance follows an instance chain backwards from one state.
 */
package rt.algorithm;

import gc.model.AutomatonGraph;
import gc.model.ContentExpression;
import gc.model.InstanceGraph;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Hashtable;

import rt.model.Environment;
import rt.model.GraphStore;
import rt.model.IGraph;
import rt.model.IntIterator;
import rt.util.DB;

public class GraphConverter {

    /**
     * Passes contentId -1, so getNodeName always yields null and every node is labelled by its own
     * content value.
     */
    public static StringBuffer str(IGraph g) {
        return str(g, -1);
    }

    public final static StringBuffer str(IGraph g, int contentId) {
        return str(g, contentId, "SMorph");
    }

    public final static StringBuffer str(IGraph g, int contentId, String name) {
        return str(g, contentId, name, "S8_1_0");
    }

    /**
     * Writes a header "structure <name> <langId> {", then one line per plain, non-deleted node
     * with an out array, then the unwritten leftovers, then a closing brace. For example, a node 7
     * whose content value is Noun and which has one attribute written as num=sg gives the line
     * Noun:7{num=sg}.
     */
    public final static StringBuffer str(IGraph g, int contentId, String name, String langId) {
        StringBuffer ret = new StringBuffer();
        // Records every node already written, either as a start or as the target of an item, so
        // that the second pass lists only nodes that appeared nowhere else.
        HashSet<Integer> closed = new HashSet<Integer>();
        ret.append("structure ").append(name).append(' ').append(langId).append(" {\n");
        for (IntIterator it = g.getIterator(); it.hasNext(); ) {
            int start = it.next();
            // Out arrays hold their element count at index 0 and the element ids at indices 1 to
            // out[0].
            int[] out = g.getOut(start);
            // the low three type bits hold the edge kind; plain nodes have none of them set
            if (out == null || (g.getType(start) & IGraph.MASK) > 0 || g.getType(start) == IGraph.DELETED)
                continue;
            // Non-null here, because a null out array was skipped above; a label is found only
            // when contentId is not negative.
            String s = getNodeName(g, contentId, out);
            if (s != null)
                ret.append(s);
            else ret.append(Environment.getValue(g.getContent(start)));
            // Nodes whose content value starts with "?" are written without their numeric id.
            if (!Environment.getValue(g.getContent(start)).startsWith("?"))
                ret.append(':').append(start);
            ret.append('{');
            closed.add(start);
            for (int i = 1; i <= out[0]; i++) {
                if ((g.getType(out[i]) & IGraph.MASK) == IGraph.EDGE) {
                    ret.append(Environment.getValue(g.getContent(out[i]))).append("->");
                    try {
                        // Index 1 of the edge element's out array is its target. If the element
                        // has no targets, the exception is caught, " error " is written, and the
                        // remaining items are still processed.
                        closed.add(g.getOut(out[i])[1]);
                        // When the target has no out array and contentId is not negative,
                        // getNodeName returns Environment.NEXUS as the label.
                        s = getNodeName(g, contentId, g.getOut(g.getOut(out[i])[1]));
                        if (s != null)
                            ret.append(s);
                        else
                            ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                        if (!Environment.getValue(g.getContent(start)).startsWith("?"))
                            ret.append(':').append(g.getOut(out[i])[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("error" + i);
                        ret.append(" error ");
                    }
                } else if ((g.getType(out[i]) & IGraph.MASK) == IGraph.ATTRIBUTE) {
                    try {
                        ret.append(Environment.getValue(g.getContent(out[i])));
                        ret.append('=');
                        closed.add(g.getOut(out[i])[1]);
                        ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("error" + i);
                        ret.append(" error ");
                    }
                } else if ((g.getType(out[i]) & IGraph.MASK) == IGraph.PACKAGE) {
                    // This branch has no try block, so a package element without targets throws
                    // out of the whole method, unlike edge and attribute items.
                    closed.add(g.getOut(out[i])[1]);
                    ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                    if (!Environment.getValue(g.getContent(start)).startsWith("?"))
                        ret.append(':').append(g.getOut(out[i])[1]);
                } else if ((g.getType(out[i]) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
                    ret.append("<=>");
                    // A correspondence element with no out array is written as a bare "<=>".
                    if (g.getOut(out[i]) != null) {
                        closed.add(g.getOut(out[i])[1]);
                        ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                    }
                }
                // Separates items with single spaces. An element of any other kind writes nothing
                // but still receives a separator.
                if (out[0] != i) ret.append(' ');
            }
            ret.append('}').append('\n');
        }
        // The second pass lists plain, non-deleted nodes that were never closed, one per line as
        // content:id. The "?" rule does not apply here, so every such node shows its id; an
        // isolated node 3 with content x gives x:3.
        for (IntIterator it = g.getIterator(); it.hasNext(); ) {
            int start = it.next();
            if (closed.contains(start) || (g.getType(start) & IGraph.MASK) > 0 || g.getType(start) == IGraph.DELETED)
                continue;
            ret.append(Environment.getValue(g.getContent(start))).append(':').append(start).append('\n');
        }
        ret.append('}');
        return ret;
    }


    /**
     * Returns null when contentId is negative, so callers fall back to the node's own content.
     * Returns Environment.NEXUS when the node has no out array. Otherwise it returns the target
     * value of the first ATTRIBUTE element whose content id equals contentId, or null if no
     * element matches.
     */
    private static String getNodeName(IGraph g, int contentId, int[] out) {
        String s = null;
        if (contentId < 0)
            return s;
        if (out == null) {
            return Environment.NEXUS;
        }
        for (int i = 1; i <= out[0]; i++) {
            if ((g.getType(out[i]) & IGraph.MASK) == IGraph.ATTRIBUTE
                    && g.getContent(out[i]) == contentId) {
                s = Environment.getValue(g.getContent(g.getOut(out[i])[1]));
                break;
            }
        }
        return s;
    }


    /**
     * Writes only the nodes in the expression's node set, with no header and no newlines; each
     * node's block is followed directly by the next one. Each node, edge element and edge target
     * is prefixed with r for RIGHTSIDE and c for CONTEXT, and with ':' when any SIDE_MASK bit is
     * set.
     */
    public static StringBuffer str(IGraph g, ContentExpression ce) {

        StringBuffer ret = new StringBuffer();
        // Both bit sets are indexed directly by node id. open holds the expression's nodes, and
        // closed holds the nodes already written.
        BitSet closed = new BitSet(g.size());
        BitSet open = new BitSet(g.size());
        for (Integer i : ce.getNodes())
            open.set(i);
        for (Integer start : ce.getNodes()) {
            int[] out = g.getOut(start);
            // Unlike the full-graph writer, this writer does not skip DELETED nodes.
            if (out == null || (g.getType(start) & IGraph.MASK) > 0)
                continue;
            if ((g.getType(start) & IGraph.RIGHTSIDE) == IGraph.RIGHTSIDE) {
                ret.append('r');
            }
            if ((g.getType(start) & IGraph.CONTEXT) == IGraph.CONTEXT) {
                ret.append('c');
            }
            if ((g.getType(start) & IGraph.SIDE_MASK) > 0) {
                // This separator depends only on SIDE_MASK, independent of whether r or c was
                // written.
                ret.append(':');
            }
            ret.append(Environment.getValue(g.getContent(start)));
            if (!Environment.getValue(g.getContent(start)).startsWith("?")) {
                ret.append(':');
                ret.append(start);
            }
            ret.append('{');
            closed.set(start);
            for (int i = 1; i <= out[0]; i++) {
                // Out elements that are not in the expression's node set are skipped entirely,
                // separator included.
                if (open.get(out[i])) {

                    if ((g.getType(out[i]) & IGraph.RIGHTSIDE) == IGraph.RIGHTSIDE) {
                        ret.append('r');
                    }
                    if ((g.getType(out[i]) & IGraph.CONTEXT) == IGraph.CONTEXT) {
                        ret.append('c');
                    }
                    if ((g.getType(out[i]) & IGraph.SIDE_MASK) > 0) {
                        ret.append(':');
                    }
                    if ((g.getType(out[i]) & IGraph.MASK) == IGraph.EDGE) {
                        ret.append(Environment.getValue(g.getContent(out[i])));
                        ret.append("->");
                        // The edge target is marked as written even when it lies outside the node
                        // set.
                        closed.set(g.getOut(out[i])[1]);
                        if ((g.getType(g.getOut(out[i])[1]) & IGraph.RIGHTSIDE) == IGraph.RIGHTSIDE) {
                            ret.append('r');
                        }
                        if ((g.getType(g.getOut(out[i])[1]) & IGraph.CONTEXT) == IGraph.CONTEXT) {
                            ret.append('c');
                        }
                        if ((g.getType(g.getOut(out[i])[1]) & IGraph.SIDE_MASK) > 0) {
                            ret.append(':');
                        }
                        ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                        if (!Environment.getValue(g.getContent(start)).startsWith("?")) {
                            ret.append(':');
                            ret.append(g.getOut(out[i])[1]);
                        }
                    } else if ((g.getType(out[i]) & IGraph.MASK) == IGraph.ATTRIBUTE) {
                        ret.append(Environment.getValue(g.getContent(out[i])));
                        ret.append('=');
                        closed.set(g.getOut(out[i])[1]);
                        ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                    } else if ((g.getType(out[i]) & IGraph.MASK) == IGraph.PACKAGE) {
                        closed.set(g.getOut(out[i])[1]);
                        ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                        if (!Environment.getValue(g.getContent(start)).startsWith("?")) {
                            ret.append(':');
                            ret.append(g.getOut(out[i])[1]);
                        }
                    } else if ((g.getType(out[i]) & IGraph.MASK) == IGraph.CORRESPONDENCE) {
                        // As in the full-graph writer, a kind-6 edge may have no target.
                        ret.append("<=>");
                        if (g.getOut(out[i]) != null) {
                            closed.set(g.getOut(out[i])[1]);
                            ret.append(Environment.getValue(g.getContent(g.getOut(out[i])[1])));
                        }
                    } else
                        ret.append("missing");
                    // A space follows every written item except the one at the last out position.
                    if (out[0] != i) ret.append(' ');
                }
            }
            ret.append('}');
        }
        // Nodes of the set that were never written and have plain kind are appended as bare
        // content values, with no id and no separator between them.
        for (int i = 0; i < g.size(); i++)
            if (!closed.get(i) && open.get(i) && (g.getType(i) & IGraph.MASK) <= 0)
                ret.append(Environment.getValue(g.getContent(i)));
        return ret;
    }

    /**
     * Writes one block per state. Each block starts with "s<index>" and the operation name, or the
     * content value for unnamed operations, followed by " op <operation> type <type>". Each
     * successor then gets an indented line "  s<id>" with its own marker. Binding successors show
     * -> or <- followed by getInc, and successors other than the listed control operations also
     * get their content value.
     */
    public static StringBuffer state(AutomatonGraph ag) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ag.size(); i++) {
            sb.append("s" + i);
            if (ag.getOperation(i) == AutomatonGraph.OR_START)
                sb.append(" OR_START");
            else if (ag.getOperation(i) == AutomatonGraph.OR_END)
                sb.append(" OR_END");
            else if (ag.getOperation(i) == AutomatonGraph.EXIST_END)
                sb.append(" EXISTS_END");
            else if (ag.getOperation(i) == AutomatonGraph.NOT_EXIST_START)
                sb.append(" NOT_START");
            else if (ag.getOperation(i) == AutomatonGraph.NOT_EXIST_END)
                sb.append(" NOT_END");
            else if (ag.getOperation(i) == AutomatonGraph.EXIST_START)
                sb.append(" EXITS_START");
            else if (ag.getOperation(i) == AutomatonGraph.OR_END)
                sb.append(" OR_END");
            else if (ag.getOperation(i) == AutomatonGraph.FETCH_FOR_COMPARE)
                sb.append(" FETCH_FOR_COMPARE");
            else if (ag.getOperation(i) == AutomatonGraph.DO_COMPARE)
                sb.append(" DO_COMPARE");
            else if (ag.getOperation(i) == AutomatonGraph.FINAL) {
                sb.append(" FINAL ");
                sb.append(" rule ");
                // The content of a FINAL state is written as a raw number, not looked up through
                // Environment.
                sb.append(ag.getContent(i));
            } else if (ag.getOperation(i) == AutomatonGraph.BIND_ROOT) {
                sb.append(' ');
                sb.append(Environment.getValue(ag.getContent(i)));
                sb.append(" BIND_ROOT ");
            } else {
                sb.append(' ');
                sb.append(Environment.getValue(ag.getContent(i)));
            }
            sb.append(" op " + ag.getOperation(i) + " type " + ag.getType(i));
            sb.append('\n');
            // Successor arrays use the same layout as graph out arrays, with the count at index 0.
            int[] m_out = ag.getOut(i);
            if (m_out != null)
                for (int j = 1; j <= m_out[0]; j++) {
                    int s = m_out[j];
                    sb.append("  s" + s);
                    if (ag.getOperation(s) == AutomatonGraph.BIND_ROOT)
                        sb.append(" ROOT");
                    else if (ag.getOperation(s) == AutomatonGraph.BIND_OUT || ag.getOperation(s) == AutomatonGraph.BIND_OUT_RS)
                        sb.append(" -> " + ag.getInc(s) + ' ');
                    else if (ag.getOperation(s) == AutomatonGraph.BIND_IN || ag.getOperation(s) == AutomatonGraph.BIND_IN_RS)
                        sb.append(" <- " + ag.getInc(s) + ' ');
                    else if (ag.getOperation(s) == AutomatonGraph.OR_START)
                        sb.append(" OR_START ");
                    else if (ag.getOperation(s) == AutomatonGraph.OR_END)
                        sb.append(" OR_END ");
                    else if (ag.getOperation(s) == AutomatonGraph.EXIST_END)
                        sb.append(" EXISTS_END");
                    else if (ag.getOperation(s) == AutomatonGraph.EXIST_START)
                        sb.append(" EXISTS_START");
                    else if (ag.getOperation(s) == AutomatonGraph.NOT_EXIST_END)
                        sb.append(" NOT_END");
                    else if (ag.getOperation(s) == AutomatonGraph.NOT_EXIST_START)
                        sb.append(" NOT_START");
                    else if (ag.getOperation(s) == AutomatonGraph.FETCH_FOR_COMPARE)
                        sb.append(" FETCH_FOR_COMPARE");
                    else if (ag.getOperation(s) == AutomatonGraph.DO_COMPARE)
                        sb.append(" DO_COMPARE");
                    else if (ag.getOperation(s) == AutomatonGraph.FINAL) {
                        sb.append(" FINAL ");
                    } else if (ag.getOperation(s) == AutomatonGraph.BIND_ROOT)
                        sb.append(" BIND_ROOT ");
                    else sb.append(" UNKOWN " + ag.getOperation(s));
                    // The content value is appended only for successors whose operation is outside
                    // this list of control operations, such as bindings and any unknown operation.
                    if (ag.getOperation(s) != AutomatonGraph.OR_START
                            && ag.getOperation(s) != AutomatonGraph.OR_END
                            && ag.getOperation(s) != AutomatonGraph.FINAL
                            && ag.getOperation(s) != AutomatonGraph.EXIST_END
                            && ag.getOperation(s) != AutomatonGraph.EXIST_START
                            && ag.getOperation(s) != AutomatonGraph.NOT_EXIST_END
                            && ag.getOperation(s) != AutomatonGraph.FETCH_FOR_COMPARE
                            && ag.getOperation(s) != AutomatonGraph.DO_COMPARE
                            && ag.getOperation(s) != AutomatonGraph.NOT_EXIST_START) {
                        sb.append(' ');
                        sb.append(Environment.getValue(ag.getContent(s)));
                    }
                    sb.append('\n');
                }
        }
        return sb;
    }

    /**
     * Produces the automaton in the same structure syntax as the graph writer. The first pass
     * declares one quoted node per state, with attributes such as inc, rule, else, op and gtype.
     * The second pass repeats each quoted name and lists its successors as "label"->"name". The
     * nodes table lets the second pass reuse the exact names from the first pass.
     */
    public static StringBuffer state2str(AutomatonGraph ag) {
        StringBuffer sb = new StringBuffer();
        sb.append("structure automaton a1 {");
        Hashtable<Integer, StringBuffer> nodes = new Hashtable<Integer, StringBuffer>();
        for (int i = 0; i < ag.size(); i++) {
            StringBuffer attrs = new StringBuffer();
            StringBuffer nodeName = new StringBuffer();
            // For example, state 4 with operation OR_START gets the name "4  or start", with two
            // spaces, because a space is appended before the operation words, which begin with a
            // space of their own.
            nodeName.append('"');
            nodeName.append(i);
            nodeName.append(' ');
            if (ag.getOperation(i) == AutomatonGraph.OR_START)
                nodeName.append(" or start");
            else if (ag.getOperation(i) == AutomatonGraph.OR_END)
                nodeName.append(" or end");
            else if (ag.getOperation(i) == AutomatonGraph.BIND_OUT) {
                nodeName.append(" b_out");
                attrs.append(" inc=\"" + ag.getInc(i) + "\"");
            } else if (ag.getOperation(i) == AutomatonGraph.BIND_OUT_RS) {
                nodeName.append(" b_out_rs ");
                attrs.append(" inc=\"" + ag.getInc(i) + "\"");
            } else if (ag.getOperation(i) == AutomatonGraph.BIND_IN) {
                nodeName.append(" b_in ");
                attrs.append(" inc=\"" + ag.getInc(i) + "\"");
            } else if (ag.getOperation(i) == AutomatonGraph.BIND_IN_RS) {
                attrs.append(" inc=\"" + ag.getInc(i) + "\"");
                nodeName.append(" b_in_rs");
            } else if (ag.getOperation(i) == AutomatonGraph.EXIST_END)
                nodeName.append(" exists end");
            else if (ag.getOperation(i) == AutomatonGraph.NOT_EXIST_START)
                nodeName.append(" ! exist start");
            else if (ag.getOperation(i) == AutomatonGraph.NOT_EXIST_END)
                nodeName.append(" ! exist end");
            else if (ag.getOperation(i) == AutomatonGraph.EXIST_START)
                nodeName.append(" exist start ");
            else if (ag.getOperation(i) == AutomatonGraph.FETCH_FOR_COMPARE)
                nodeName.append(" compar fetch var ");
            else if (ag.getOperation(i) == AutomatonGraph.DO_COMPARE) {
                nodeName.append(" compare ");
            } else if (ag.getOperation(i) == AutomatonGraph.BIND_ROOT_DICT)
                nodeName.append(" b root dict ");
            else if (ag.getOperation(i) == AutomatonGraph.FINAL) {
                nodeName.append(" final ");
                // FINAL records its content as a raw rule number, while BIND_ROOT below records
                // the looked-up content value.
                attrs.append(" rule=\"" + ag.getContent(i) + "\"");
            } else if (ag.getOperation(i) == AutomatonGraph.BIND_ROOT) {
                attrs.append(" rule=\"" + Environment.getValue(ag.getContent(i)) + "\" ");
                nodeName.append(" broot ");
            } else {
                // Operations without a name of their own keep only the index in the quoted name
                // and expose their content value through the else attribute.
                attrs.append(' ');
                attrs.append(" else=\"" + Environment.getValue(ag.getContent(i)) + "\" ");
            }
            nodeName.append('"');
            nodes.put(i, nodeName);
            sb.append(nodeName);
            sb.append('{');
            // Every state gets the op and gtype attributes, whichever branch was taken.
            attrs.append(" op=\"" + ag.getOperation(i) + "\" gtype=\"" + ag.getType(i) + "\" ");
            sb.append(attrs);
            sb.append('}');

            sb.append('\n');
        }

        for (int i = 0; i < ag.size(); i++) {
            sb.append(nodes.get(i));
            sb.append('{');
            int[] m_out = ag.getOut(i);
            if (m_out != null)
                for (int j = 1; j <= m_out[0]; j++) {
                    int s = m_out[j];
                    // The arrow label is the content value of the source state i, not of the
                    // successor. The label is empty ("") when the successor is an OR or EXIST
                    // control state; otherwise state 2 with content value N pointing to bind state
                    // 5 gives " N"->"5  b_out".
                    StringBuffer arrow = new StringBuffer();
                    // Each successor starts on its own line inside the source node's braces.
                    sb.append('\n');
                    arrow.append('"');
                    if (ag.getOperation(s) != AutomatonGraph.OR_START
                            && ag.getOperation(s) != AutomatonGraph.OR_END
                            && ag.getOperation(s) != AutomatonGraph.EXIST_END
                            && ag.getOperation(s) != AutomatonGraph.EXIST_START
                            && ag.getOperation(s) != AutomatonGraph.NOT_EXIST_END
                            && ag.getOperation(s) != AutomatonGraph.NOT_EXIST_START) {
                        arrow.append(' ');
                        arrow.append(Environment.getValue(ag.getContent(i)));
                    }

                    arrow.append('"');
                    sb.append(arrow);
                    sb.append("->" + nodes.get(s));
                    sb.append(' ');
                }
            sb.append('}');
            sb.append('\n');
        }
        sb.append('}');
        return sb;
    }

    /**
     * Walks back from stateId through getPrevious until the index turns negative. At each step it
     * writes the automaton state, a tab, and the content of the bound node in that state's target
     * graph, or " - " when no node is bound, followed by the node id in parentheses. The column
     * header goes to DB, not into the returned buffer.
     */
    public static StringBuffer instance(InstanceGraph ig, GraphStore gs, int stateId, AutomatonGraph ag) {
        StringBuffer ret = new StringBuffer();

        DB.println(" state \t\t node (node id)");

        while (stateId >= 0) {
            // The graph for each step is chosen per automaton state through ag.getGraph, so
            // consecutive steps can read from different graphs in the store.
            IGraph target = gs.getGraph(ag.getGraph(ig.getState(stateId)));
            ret.append(" " + ig.getState(stateId));
            ret.append("\t\t");

            // Lookup failures are swallowed, with the stack printed only in debug mode; the
            // parenthesised node id is still written.
            try {
                if (ig.getNode(stateId) >= 0)
                    ret.append(" " + Environment.getValue(target.getContent(ig.getNode(stateId))));
                else ret.append(" - ");
            } catch (Exception e) {
                if (DB.getDebug())
                    e.printStackTrace();
            }
            ret.append("(" + ig.getNode(stateId) + ")");
            stateId = ig.getPrevious(stateId);
            // Steps are joined with " \n ", so the last step has no trailing separator.
            if (stateId >= 0)
                ret.append(" \n ");
        }
        return ret;
    }
}

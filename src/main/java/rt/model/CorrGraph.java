/*
 * Records edges that link a node in one IGraph to a node in another, indexed first by source graph
 * and then by source node id. Each source node's targets are kept in an Out, which holds parallel
 * arrays of target ids and target graphs that grow on demand. Removing an edge only marks its id
 * -1, and add merges a second CorrGraph into this one.
 */
package rt.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public final class CorrGraph {

    /**
     * Maps source graph to source node id to that node's outgoing correspondence edges.
     */
    private HashMap<IGraph, HashMap<Integer, Out>> fastNid = new HashMap<IGraph, HashMap<Integer, Out>>();
    
    /**
     * Creates the per-graph map and the Out on first use; a duplicate edge is stored again.
     */
    public final void createEdge(final int i, final IGraph g1, final int k, final IGraph g2) {
        HashMap<Integer, Out> nid = fastNid.get(g1);
        if (nid == null) {
            nid = new HashMap<Integer, Out>();
            fastNid.put(g1, nid);
        }
        Out out = nid.get(i);
        if (out == null) {
            out = new Out();
            nid.put(i, out);
        }
        out.add(k, g2);
    }
    
    /**
     * Expects an Out to exist for g1 and i. The size does not shrink, and a removed slot reads -1.
     */
    public final void removeEdge(final Integer i, final IGraph g1, final Integer k, final IGraph g2) {
        HashMap<Integer, Out> nid = fastNid.get(g1);
        Out out = nid.get(i);
        out.remove(k, g2);
    }
    
    /**
     * For a node missing here, cg2's Out object is stored as is, so both CorrGraphs share it
     * afterwards. Otherwise its entries, -1 marks included, are appended to the existing Out.
     */
    public void add(final CorrGraph cg2) {
        Map<IGraph, HashMap<Integer, Out>> fastNid2 = cg2.getFastNid();
        Set<Entry<IGraph, HashMap<Integer, Out>>> entrySet = fastNid2.entrySet();
        for (Entry<IGraph, HashMap<Integer, Out>> entry : entrySet) {
            HashMap<Integer, Out>  nid = fastNid.get(entry.getKey()); 
            if (nid == null) {
                nid = new HashMap<Integer, Out>();
                fastNid.put(entry.getKey(), nid);  
            }
            Set<Entry<Integer, Out>> entrySet2 = entry.getValue().entrySet();
            for (Entry<Integer, Out> entry2 : entrySet2) {
                Integer key = entry2.getKey();
                Out o = nid.get(key);
                if (o == null) {
                    nid.put(key, entry2.getValue());
                } else {
                    o.add(entry2.getValue());
                }
            }
        }
    }
    
    public void setFastNid(final HashMap<IGraph, HashMap<Integer, Out>> fastNid) {
        this.fastNid = fastNid;
    }
    
    public HashMap<IGraph, HashMap<Integer, Out>> getFastNid() {
        return fastNid;
    }

    /**
     * size counts the used slots; out[n] and graph[n] together describe edge n, and both arrays
     * always have the same length.
     */
    public static final class Out {
        public int size;
        public int out[] = new int[2];
        IGraph graph[] = new IGraph[2];
        
        /**
         * Grows both arrays by 1.5x+1 (2 becomes 4), or straight to iMinCapacity if that is
         * larger.
         */
        private final void ensureCapacity(int iMinCapacity) {
            if (iMinCapacity > out.length) {
                int[] outn = out;
                IGraph[] outG = graph;
                int newCapacity = (out.length * 3) / 2 + 1;
                if (newCapacity < iMinCapacity)
                    newCapacity = iMinCapacity;

                out = new int[newCapacity];
                System.arraycopy(outn, 0, out, 0, outn.length);
                
                graph = new IGraph[newCapacity];
                System.arraycopy(outG, 0, graph, 0, outG.length);
            }
        }
    
        public final void add(final int k, final IGraph g2) {
            ensureCapacity(++size);
            out[size - 1] = k;
            graph[size - 1] = g2;
        }
        
        public final void add(final Out out2) {
            // size is updated only after the copy, so the loop writes at the old end.
            final int length = size + out2.size;
            ensureCapacity(length);
            for (int i = 0; i < out2.size; i++) {
                out[size + i] = out2.out[i];
                graph[size + i] = out2.graph[i];
            }
            size = length;
        }
        
        /**
         * Meaningful for positions below size; it may return -1 for a removed edge.
         */
        public final int get(final int position) {
            return out[position];
        }
        
        public final int getSize() {
            return size;
        }
    
        // marks the first matching edge as removed (-1)
        public final void remove(final int k, final IGraph g2) {
            for (int i = 0; i < size; i++) {
                // The graph is compared by reference.
                if (out[i] == k && graph[i] == g2) {
                    out[i] = -1;
                    return;
                }
            }
        }
        public final IGraph getGraph(final int k) {
            return graph[k];
        }
        
    }
}

/*
 * Stores a directed graph in bit-packed int arrays. Each node, numbered from 0 in creation order,
 * has a byte type, a content id packed contentBits wide in m_content, and an outgoing list in the
 * shared m_outv heap, whose entries are outBits wide. A list is a count entry followed by target
 * ids, and m_outn holds each node's start entry, with 0 meaning no list because entry 0 is never
 * handed out. Adding an edge copies the node's list to the heap end and leaves the old block as
 * waste. adaptOutSize and reorganizeOutHeap repack every live list when a value needs more bits or
 * the heap fills, dropping that waste, while content ids map to strings through Environment and
 * incoming edges are not kept.
 */
package rt.model;

import java.util.ArrayList;

public final class CompactGraph implements IGraph{

	/**
	 * Number of nodes created; node ids run from 0 to size - 1, while the arrays below may be
	 * longer.
	 */
	private int size;
	
	/**
	 * Per node, the entry index in m_outv where its list starts (its count entry); entry indices
	 * count outBits-wide slots, not ints.
	 */
	private int []m_outn;
	/**
	 * Heap of outBits-wide entries; writes only OR bits in, so they must land on entries at or
	 * beyond nextOut, which are still zero.
	 */
	private int []m_outv;
	/**
	 * Content ids packed contentBits wide, node n starting at bit n*contentBits.
	 */
	private int [] m_content;
	private byte[] m_type;
	
	/**
	 * Next free entry in m_outv; starting at 1 keeps entry 0 unused so that 0 in m_outn can mean
	 * no list.
	 */
	private int nextOut = 1;
	/**
	 * Starting widths: contents up to 3 and out entries up to 15 fit before any widening.
	 */
	private int contentBits = 2;
	private int outBits = 4;
	/**
	 * Entries in abandoned list blocks since the last repack; adaptOutSize subtracts it when
	 * sizing the new heap.
	 */
	private int wasteOut;
	
	public CompactGraph() {
		this(10);
	}
	
	/**
	 * size here is the initial capacity only, and the node count field stays 0. m_outv gets the
	 * same number of ints, giving (size-1)*32/4 entries, which is 72 for the default 10.
	 */
	public CompactGraph(final int size) {
		m_outn = new int[size]; //0 == null
		m_outv = new int[size]; //0 == null
		m_content = new int[size]; //0 == null
		m_type = new byte[size]; //0 == null
	}
	
	/**
	 * Grows the node-indexed arrays to at least iMinCapacity by 1.5x+1 (10 becomes 16). m_content
	 * is replaced only when it is shorter than contentBits ints per 32 nodes, so it never shrinks
	 * here. m_outv is not touched, because it grows with edges through ensureOutCapacity.
	 */
	private void ensureCapacity(int iMinCapacity) {
	    if (iMinCapacity > m_type.length) {
	        int[] outn = m_outn;
	        int[] content = m_content;
	        byte[] type = m_type;
	        int newCapacity = (m_type.length * 3) / 2 + 1;
	        if (newCapacity < iMinCapacity)
	            newCapacity = iMinCapacity;
	
	        m_outn = new int[newCapacity];
	        System.arraycopy(outn, 0, m_outn, 0, outn.length);
	        int newLen = contentBits * (int)(Math.ceil(newCapacity/32.0));
            if (content.length < newLen) {
                m_content = new int[newLen];
                System.arraycopy(content, 0, m_content, 0, content.length);
            }
	        m_type = new byte[newCapacity];
	        System.arraycopy(type, 0, m_type, 0, type.length);
	    }
	}

	@Override
	public final int size() {
		return size;
	}
	
	@Override
	public final boolean isEmpty() {
		return size == 0;
	}
	
	@Override
	public final int createNode() {
	    // size is raised before ensureCapacity so the new index size-1 exists; the fresh slot
	    // reads as type 0, content 0 and no out list.
	    ensureCapacity(++size);
	    return (size - 1);
	}
	
	public final int createNode(final byte type) {
        ensureCapacity(++size);
        setType(size - 1, type);
        return (size - 1);
    }
	
	@Override
	public final void createEdge(final int i, final int j) {
	    // Widen first when the target id needs more than outBits bits: j = 16 with outBits 4
	    // repacks to 5 bits, so the writes below use the new width.
	    if (j >= 1<<outBits)
	        adaptOutSize(j);
	    // No list yet: reserve two entries, the count 1 and the target.
	    if (m_outn[i] == 0) {
            ensureOutCapacity(nextOut + 2);
            m_outn[i] = nextOut;
            writeToOut(nextOut++, 1);
	        writeToOut(nextOut++, j);
	    } else {
	        // copy the existing list to the end of the heap and append the new edge there
	        int oldSize = getOutCount(i);
	        // The count entry must also fit: with outBits 4, a list of 15 growing to 16 forces 5
	        // bits.
	        if(oldSize + 1 >= (1<<outBits))
	            adaptOutSize(oldSize + 1);
	        // Room for the new count, the oldSize copied targets and j.
	        ensureOutCapacity(nextOut + oldSize + 2);
	        int pos = nextOut;
	        writeToOut(nextOut++, oldSize + 1);
	        // The copy reads the old block through m_outn[i], which is repointed only after the
	        // copy, and writes only fresh entries, so the old data stays intact while it is read.
	        for (int n = 0; n < oldSize; n++)
                writeToOut(nextOut++, getOut(i, n));
	        // The old count and its targets become dead entries until the next repack.
	        wasteOut += oldSize + 1;
            writeToOut(nextOut++, j);
            m_outn[i]= pos;
        }
	}
	
	/**
	 * Picks the width for j as ceil(log2(j+1)), so 16 gives 5 and 999999 gives 20. It then copies
	 * every live list into a new heap at that width, starting again at entry 1 and leaving out the
	 * waste. The new array holds one int per live entry for widths up to 32, so every entry fits.
	 * getOut still reads with the old outBits during the loop, so outBits must change only after
	 * it.
	 */
	private void adaptOutSize(int j) {
	    int bits = (int)Math.ceil(Math.log(j + 1)/Math.log(2));
	    int[] newOutv = new int [((nextOut + 1 - wasteOut)*(int)Math.ceil(bits/32F))];
	    int pos = 1;
	    for (int i = 0; i < m_outn.length; i++) {
            if (m_outn[i] == 0) 
                continue;
            int size = getOutCount(i);
            int tmpPos = pos;
            write(newOutv, bits, pos++, size);
            for (int k = 0; k < size; k++)
                write(newOutv, bits, pos++, getOut(i, k));
            m_outn[i]= tmpPos;
        }
	    nextOut = pos;
	    m_outv = newOutv;
	    wasteOut = 0;
	    outBits = bits;
	}
	
	/**
	 * Capacity in entries is (length-1)*32/outBits, with one int held back because an entry may
	 * spill into the word after it. When iMinCapacity reaches that capacity, the heap is repacked
	 * into about 1.5 times the ints the request needs: 10 entries at 4 bits give (2+1)*3/2+2 = 6
	 * ints.
	 */
	private final void ensureOutCapacity(int iMinCapacity) {
	    if (iMinCapacity >= ((((long)m_outv.length-1)*32)/(outBits))) {
	        reorganizeOutHeap(((int)Math.ceil(iMinCapacity*(double)outBits/32)+1) * 3 / 2 + 2);
	    }
	}
	
	/**
	 * Compacts all live lists, in node order, into a new array of size ints at the current width
	 * and drops the waste. Like adaptOutSize, it reads from the old m_outv until the loop ends.
	 */
	private final void reorganizeOutHeap(int size) {
        int pos = 1;
        int[] newOutv = new int [size];
        for (int i = 0; i < m_outn.length; i++) {
            if (m_outn[i] == 0) 
                continue;
            int numberOfEntries = getOutCount(i);
            int tmpn = pos;
            write(newOutv, outBits, pos++, numberOfEntries);
            for (int k = 0; k < numberOfEntries; k++)
                write(newOutv, outBits, pos++, getOut(i, k));
            m_outn[i]= tmpn;
        }
        nextOut = pos;
        m_outv = newOutv;
        wasteOut = 0;
    }
	
	/**
	 * The bit offset is index*outBits, computed in long; its word is offset/32 and its position in
	 * the word is offset%32. An entry crossing a word boundary puts its high bits in the next
	 * word: at 5 bits, index 6 starts at bit 30, so 2 bits go in word 0 and 3 in word 1. Bits are
	 * ORed, never cleared, so the slot must be zero.
	 */
	private void writeToOut(int index, int content) {
        int word = (int)((long)index*outBits) >> 5; //int/32
	    int buckPart = (int)((long)index*outBits) & 31;
	    m_outv[word] |= (content << buckPart);
	    if (buckPart + outBits > 32)
	        m_outv[word+1] |= (content >> (32 - buckPart));
	}
	
	/**
	 * Same packing as writeToOut, but into a given array at a given width, as the repack methods
	 * need while outBits still holds the old width.
	 */
	private void write(int[] array, int bits, int index, int content) {
	    int word = (int)((long)index*bits) >> 5; //int/32
        int buckPart = (int)((long)index*bits) & 31;
        array[word] |= (content << buckPart);
        if (buckPart + bits > 32)
            array[word+1] |= (content >> (32 - buckPart));
    }
	
	@Override
	public int getType(int node) {
		return m_type[node];
	}
	
	public void setType(int node, byte type) {
		m_type[node] = type;
	}
	
	/**
	 * Shrinks every array to the current node count: m_type and m_outn to size, and m_content to
	 * contentBits ints per 32 nodes. m_outv is compacted and cut to outBits ints per 32 entries of
	 * the old nextOut, which holds nextOut entries at outBits bits. Later growth goes through the
	 * usual capacity checks.
	 */
	public void trimToSize() {
	    byte []type = m_type;
	    m_type = new byte[size];
	    System.arraycopy(type, 0, m_type, 0, size);
	
	    type = null;
	    
	    int length = contentBits * (int)(Math.ceil(size/32.0));
	    int[] content = m_content;
	    m_content = new int[length];
        System.arraycopy(content, 0, m_content, 0, length);
        
        content = null;
        
        int []outn = m_outn;
        m_outn = new int[size];
        System.arraycopy(outn, 0, m_outn, 0,size);
        outn = null;
        
        reorganizeOutHeap(outBits*(int)Math.ceil(nextOut/32.0));
        
        int[] outv = m_outv;
        length = outBits*(int)Math.ceil(nextOut/32.0);
        m_outv = new int[length];
        System.arraycopy(outv, 0, m_outv, 0, length);
        outv = null;
    }
	
	@Override
	public final void setContent(final int i, final int content) {
		// The slot's old bits are cleared first, so a second call on the same node replaces the
		// earlier value.
		if (content < 1<<contentBits) {
		    // Node i's slot starts at bit i*contentBits; with 2 bits, node 17 is bits 2-3 of word
		    // 1.
		    int word = (i*(contentBits)) >> 5; //int/32
		    int buckPart = (i*(contentBits)) & 31;
		    int mask = (1<<contentBits) - 1;
		    m_content[word] = (m_content[word] & ~(mask << buckPart)) | (content << buckPart);
		    // A slot crossing into the next word has its high bits cleared there with the mask
		    // shifted right.
		    if (buckPart + contentBits > 32)
		        m_content[word+1] = (m_content[word+1] & ~(mask >>> (32 - buckPart))) | (content >> (32 - buckPart));
		} else {
		    // widen the bits per entry and repack all existing contents
		    int bits = (int)Math.ceil(Math.log(content + 1)/Math.log(2));
		    // Sized for the full node capacity, not just size, so nodes created later still fit.
		    int[] newContent = new int[bits * (int)Math.ceil(m_type.length/32.0)];
		    // Old values are read with the old contentBits, so contentBits changes only after this
		    // loop; the recursive call then takes the first branch.
		    for (int n = 0; n < size; n++){
		        int cont = getContent(n);
		        int word = (n*(bits)) >> 5; //int/32
                int buckPart = (n*(bits)) & 31;
                newContent[word] |= (cont << buckPart);
                if (buckPart + bits > 32)
                    newContent[word+1] |= (cont >> (32 - buckPart));
		    }
		    m_content = newContent;
		    contentBits = bits;
		    setContent(i, content);
		}
	}
	
	@Override
	public final int[] getOut(final int node) {
	    int sizeOut = getOutCount(node);
	    int out[] = new int[sizeOut + 1];
	    out[0] = sizeOut;
	    for (int k = 0; k < sizeOut; k++)
	        out[k + 1] = getOut(node, k);
	    return out;
	}
	
	@Override
	public final int getOutCount(final int node) {
	    if (m_outn[node] == 0)
            return 0;
	    int word = (int)((long)m_outn[node]*outBits) >> 5; //int/32
        int buckPart = (int)((long)m_outn[node]*outBits) & 31;
        if (buckPart + outBits > 32)
            return ((m_outv[word] >> buckPart) & ((1<< (32-buckPart))-1)) + (((m_outv[word+1] & ((1<< ((buckPart + outBits - 32)))-1))) << (32-buckPart));
        else
            return (m_outv[word] >> buckPart) & ((1<< (outBits))-1);
	}

	@Override
	public int getOut(int node, int k) {
	    if (m_outn[node] == 0)
	        return 0;
	    int word = (int)((long)(m_outn[node]+k+1)*(outBits)) >> 5; //int/32
        int buckPart = (int)((long)(m_outn[node]+k+1)*(outBits)) & 31;
        if (buckPart + outBits > 32)
            return ((m_outv[word] >> buckPart) & ((1<< (32-buckPart))-1)) + (((m_outv[word+1] & ((1<< ((buckPart + outBits - 32)))-1))) << (32-buckPart));
        else
            return (m_outv[word] >> buckPart) & ((1<< (outBits))-1);
	}

	/**
	 * Incoming edges are not stored: this returns null, buildIn does nothing, and hasInEdges
	 * reports false.
	 */
	@Override
    public final int[] getIn(int node) {
        return null;
    }
	
	@Override
	public final int getContent(final int i) {
		int word = (i*(contentBits)) >> 5; //int/32
		int buckPart = (i*(contentBits)) & 31;
		if (buckPart + contentBits > 32)
		    return ((m_content[word] >> buckPart) & ((1<< (32-buckPart))-1)) + (((m_content[word+1] & ((1<< ((buckPart + contentBits - 32)))-1))) << (32-buckPart));
		else
		    return (m_content[word] >> buckPart) & ((1<< (contentBits))-1);
	}

	@Override
    public void buildIn() {
    }
	
	/**
	 * Counts nodes among the first size whose type, masked with IGraph.MASK, equals type.
	 */
	public int countNodes(int type) {
	    int count = 0;
	    for (int i = 0; i < size; i++) {
            if ((m_type[i] & IGraph.MASK) == type)
                count++;
        }
	    return count;
	}

	@Override
	public IntIterator getIterator() {
		// The iterator fixes size when it is created, so nodes created later are not visited.
		return new IntIteratorG(size);
	}
	
	public final Object getValue(final int node) {
        // The content is an id into Environment's string table.
        return Environment.getValue(getContent(node));
    }
	
	/**
	 * Prints the array sizes and returns their total in bytes plus a fixed 16.
	 */
	public final int usedBytes() {
	    System.out.println("content "+(m_content.length*4) +" outn " + (m_outn.length*4) + " outv " + (m_outv.length*4) + " type " + m_type.length);
	    return (m_content.length+m_outn.length+m_outv.length)*4 + m_type.length + 4 + 4 + 4 + 4;
	}
	
    /**
     * Benchmark: one million nodes with content 3, which fits the starting 2 bits, each get edges
     * to itself, to node 9 and to node maxSize-1-i. The first edge to 999999 widens entries to 20
     * bits. Later edges copy lists and leave waste, which trimToSize removes before the timing and
     * memory figures are printed.
     */
    public static void main(String[] args) {
        
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        CompactGraph graph = new CompactGraph();
        
        long time = System.currentTimeMillis(); 
        
        System.out.println("rs " + freeMemory+ " um "+" um " + totalMemory + " xx " + (totalMemory-freeMemory));
        
        int maxSize = 1000000;
        for (int i = 0; i < maxSize; i++)
            graph.setContent(graph.createNode(), 3);
        for (int i = 0; i < maxSize; i++) {
            graph.createEdge(i, i);
            graph.createEdge(i, 9);
            graph.createEdge(i, maxSize-1-i);
        }
        
        graph.trimToSize();        
        
        long time2 = System.currentTimeMillis();
        
        ArrayList<Integer> errorList = new ArrayList<Integer>();
        for (int i = 0; i < maxSize; i++) {
            if (i <= 100) {
                for(int j=0;j<graph.getOutCount(i);j++) {
                }
            }
            
        }
        
        int usedBytes = graph.usedBytes();
        System.out.println("length of content " + graph.m_content.length + " outn " + graph.m_outn.length + " outv " + graph.m_outv.length + " used bytes " + usedBytes);
        System.out.println("waste " + graph.wasteOut + " errors " + errorList);
        
        long totalMemory2 = Runtime.getRuntime().totalMemory();
        long freeMemory2 = Runtime.getRuntime().freeMemory();
        System.out.println("rs " + freeMemory2 + " um " + totalMemory2 + " um " + totalMemory + " xx " + (totalMemory2-freeMemory2) + "  time " + (time2-time));
    }

    @Override
    public final synchronized int createNode(final int type) {
        ensureCapacity(++size);
        setType(size - 1, type);
        return (size - 1);
    }
    
    @Override
    public void setType(final int node, final int type) {
        // Keeps only the low 8 bits of type.
        m_type[node] = (byte)type;
    }

    @Override
    public boolean hasInEdges() {
        return false;
    }

    @Override
    public int getIn(int node, int k) {
        return 0;
    }

    @Override
    public int getInCount(int node) {
        return 0;
    }

    /**
     * Yields 0 to size-1 in order; next() does not check hasNext.
     */
    public static class IntIteratorG implements IntIterator {
        
        int size = 0;
        int next = 0;
        
        public IntIteratorG(final int size) {
            this.size = size;
        }

        @Override
        public final boolean hasNext() {
            return next < size;
        }

        @Override
        public final int next() { 
            return next++;
        }
    }
}

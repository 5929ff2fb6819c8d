/*
 * Builds IGraph nodes from names and ids and maps names to integer content ids. A static table
 * shared by all instances interns each string once, giving ids in first-seen order, and each node
 * stores that id as its content. Per instance, m_nodeNameColonID finds the node already made for a
 * name and id, so getOrCreateNode returns one node per pair, while names starting with ? share one
 * node regardless of id. The graph must be set, through the constructor or setGraph, before any
 * node is made.
 */
package rt.model;

import java.util.ArrayList;
import java.util.HashMap;

public final class Environment {

	
	/**
	 * These two static tables are shared by every Environment: the map from string to id and the
	 * list from id to string must stay in step.
	 */
	public static final HashMap<String, Integer> s_Content2Id = new HashMap<String, Integer>();
	public static final ArrayList<String> s_IdContent = new ArrayList<String>();
	
	private final static String VAR = "?";
	private final static String ZERO = "0";
	
	/**
	 * Maps name to (id to node) for nodes made through getOrCreateNode.
	 */
	HashMap<String, HashMap<String, Integer>> m_nodeNameColonID = new HashMap<String, HashMap<String, Integer>>();
	
	public final static String NEXUS = "N";
	public static final String EMPTY = "";
	
	static {
		// Runs after the two tables are initialized, so NEXUS gets content id 0.
		Environment.content(NEXUS);
	}
	
	IGraph m_graph;
	
	public Environment() {
	}

	public Environment(final IGraph g) {
		m_graph = g;
	}
	
	public void setGraph(final IGraph g) {
		m_graph = g;
	}
	
	/**
	 * Returns the existing id, or appends the string and uses its list index as the id: after
	 * NEXUS, the first new string gets 1.
	 */
	public static final int content(final String content) {
		Integer id = s_Content2Id.get(content);
		if (id == null) {
			s_IdContent.add(content);
			id = s_IdContent.size() - 1;
			s_Content2Id.put(content, id);
		}
		return id;
	}

	 /***
	 * each variable is its own node. it stays there no matter if it is used.
	 * 
	 * @param name
	 *            String variable name
	 * @param id
	 *            String id according to rule
	 * @return Node node according to id
	 */
	public final int getOrCreateNode(final String name, final String id) {
		String actId;
		final HashMap<String, Integer> idNode = m_nodeNameColonID.get(name);
		// Variables ignore id and use ZERO, so asking for ?x with ids a and b yields the same
		// node.
		if (name != null && name.startsWith(VAR))
			actId = ZERO;
		else
			actId = id;
		if (idNode == null) {
			return createNewNode(name, actId);
		} else {
			Integer node = idNode.get(actId);
			if (node == null) {
				node = createNewNode(name, actId);
				return node;
			} else {
				return node;
			}
		}
	}
	/***
	 * each variable is its own node. it stays there no matter if it is used.
	 * 
	 * @param name
	 *            String variable name
	 * @param id
	 *            String id according to rule
	 * @param type
	 *            node type
	 * @return Node node according to id
	 */
	public final int getOrCreateNode(final String name, final String id, final int type) {
		String actId;
		final HashMap<String, Integer> idNode = m_nodeNameColonID.get(name);
		if (name != null && name.startsWith(VAR))
			actId = ZERO;
		else
			actId = id;
		if (idNode == null) {
			// The type is set only on a new node; an existing node keeps its type.
			final int node = createNewNode(name, actId);
			m_graph.setType(node, type);
			return node;
		} else {
			Integer node = idNode.get(actId);
			if (node == null) {
				node = createNewNode(name, actId);
				m_graph.setType(node, type);
				return node;
			} else {
				return node;
			}
		}
	}

	/**
	 * Returns -1 when no node exists for the name and id, and otherwise the graph's type for that
	 * node.
	 */
	public final int getTypeIfNodeExists(final String name, final String id) {
		String actId;
		final HashMap<String, Integer> idNode = m_nodeNameColonID.get(name);
		if (name != null && name.startsWith(VAR))
			actId = ZERO;
		else
			actId = id;
		if (idNode == null) {
			return -1;
		} else {
			Integer node = idNode.get(actId);
			if (node == null) {
				return -1;
			} else {
				return m_graph.getType(node);
			}
		}
	}
	
	/**
	 * Not recorded in m_nodeNameColonID, so each call makes a new node even for the same name.
	 */
	public final int createNode(final String name, final int type) {
		final int node = m_graph.createNode(type);
		m_graph.setContent(node, content(name));
		return node;
	}

	/**
	 * Stores the name's content id on the node, then registers the node under name and id.
	 */
	private final int createNewNode(final String name, final String id) {
		final int node = m_graph.createNode();
		m_graph.setContent(node, content(name));
		HashMap<String, Integer> hashMap = m_nodeNameColonID.get(name);
		if (hashMap == null) {
			hashMap = new HashMap<String, Integer>();
			m_nodeNameColonID.put(name, hashMap);
		}
		hashMap.put(id, node);
		return node;
	}
	
	/**
	 * Adds a new ATTRIBUTE node for key and a new VALUE node for value, linked as node, then key,
	 * then value.
	 */
	public final void createAttribute(final int node, final String key, final String value) {
		//index key -> value
		final int keyNode = createNode(key, IGraph.ATTRIBUTE);
		m_graph.createEdge(node, keyNode);
		final int valueNode = createNode(value, IGraph.VALUE);
		m_graph.createEdge(keyNode, valueNode);
	}
	
	/**
	 * Inverse of content: returns the string stored under that id.
	 */
	public static final String getValue(final int content2id) {
		return s_IdContent.get(content2id);
	}

	public static final String getValue(final Integer content2id) {
		return s_IdContent.get(content2id);
	}
}

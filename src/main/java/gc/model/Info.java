/*
 * Pairs a ContentExpression with a node id.
 */
package gc.model;

public class Info {
public ContentExpression expr;
public int node;

}

/*
 * Abstract base for conditions over a rule graph. Each instance takes a distinct number from a
 * shared counter, and subclasses define printing, lookup and splitting by side.
 */
package gc.model;

import java.util.Set;

import rt.model.IGraph;

public abstract class Expression {

	public static final int AND = 0;
	public static final int OR = 1;
	public static final int NOT = 2;
	public static final int EXISTS = 3;
	public static final int BRACE = 4;
	public static final int DICT = 5;

	/**
	 * Shared counter; each constructor takes the next value as name, so names follow creation
	 * order.
	 */
	static int cc;

	public int name;

	int type;

	public Expression(int type) {
		this.type = type;
		name = cc++;
}

	public Expression() {
		name = cc++;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public abstract StringBuffer toStringBuffer(StringBuffer buffer, IGraph g);

	@Override
	public String toString() {
		return " n"+name+" t"+type+" "+" "+this.getClass().getName();
	}

	public abstract boolean contains(int node, RuleGraph rootGraph);

	public abstract  Expression extractSide(int left, RuleGraph graph);

	public abstract boolean containsExpression(Expression e);

	public abstract Set<Integer> getNeededVars();
}

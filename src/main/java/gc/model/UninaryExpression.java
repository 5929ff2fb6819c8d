/*
 * Wraps a single child expression with an operator given by type, EXISTS, NOT or BRACE, and
 * forwards containment, side extraction and needed-variable queries to that child.
 */
package gc.model;

import java.util.Set;

import rt.model.IGraph;

public class UninaryExpression extends Expression {

	/**
	 * Must be set, by the constructor or setExpression, before any method that reads it is called.
	 */
	Expression expression;
	
	
	public UninaryExpression(int type) {
		super(type);
	}
	
	public UninaryExpression(int type, Expression expression) {
		super(type);
		setExpression(expression);
	}
	
	public void setExpression(Expression expression) {
		this.expression = expression;
	}
	
	public Expression getExpression() {
		return expression;
	}

	@Override
	public StringBuffer toStringBuffer(StringBuffer sb, IGraph gc) {
		// Prints "ue" plus the name, then the operator prefix; NOT and BRACE open a bracket that
		// is closed after the child, while EXISTS adds none.
		boolean appendParanthesis = false;
		sb.append("ue" + name);
		// 3: exists, 2: negation, 4: brackets
		if (type == EXISTS) {
			sb.append("exists ");
		} else if (type == NOT) {
			sb.append("! (");
			appendParanthesis = true;
		} else if (type == BRACE) {
			sb.append(" ( ");
		}

		expression.toStringBuffer(sb, gc);

		
		if (type == BRACE || appendParanthesis) {
			sb.append(" ) ");
		}
		
		return sb;
	}
	
	@Override
	public final boolean contains(int node, RuleGraph gc) {
		return expression.contains(node, gc);
	}

	@Override
	public Expression extractSide(int node, RuleGraph gc) {
		// Returns null when the child has nothing for this node, otherwise a new wrapper of the
		// same type around the extracted part.
		Expression resultExpression = expression.extractSide(node, gc);
		if (resultExpression == null) return null;
		return new UninaryExpression(type, resultExpression);
	}

	@Override
	public boolean containsExpression(Expression expression) {
		// Compares by reference, and only against the direct child.
		return this.expression == expression;
	}

	@Override
	public Set<Integer> getNeededVars() {
		return expression.getNeededVars();
	}
	
}

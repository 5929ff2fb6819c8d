/*
 * Represents a conjunction or disjunction over any number of child expressions, chosen by type
 * (AND or OR), and answers each query by delegating to the children in list order.
 */
package gc.model;

import java.util.ArrayList;
import java.util.Set;

import rt.model.IGraph;

public class MultiExpression extends Expression {

	public ArrayList<Expression> m_expressions;

	
	public MultiExpression(int type) {
		super(type);
		m_expressions = new ArrayList<>();
	}
	
	public MultiExpression(ArrayList<Expression> expressions, int type) {
		super(type);
		m_expressions = expressions;
		
	}	

	@Override
	public StringBuffer toStringBuffer(StringBuffer sb, IGraph ag) {
		// Prints " me" plus the name, then the children in brackets joined by " & " or " | ", with
		// no separator after the last child.
		sb.append(" " + "me"+name + "(");
		for (int i = 0; i < m_expressions.size(); i++) {
			m_expressions.get(i).toStringBuffer(sb, ag);
			if (i < m_expressions.size() - 1) {
				// 0: conjunction, 1: disjunction
				switch (type) {
				case AND:	sb.append(" & "); break;
				case OR:	sb.append(" | "); break;
				}
			}
		}
		sb.append(") ");
		return sb;
	}

	@Override
	public final boolean contains(int node, RuleGraph gc) {
		for (Expression expression : m_expressions) {
			if (expression.contains(node, gc)) return true;
		}
		return false;
	}
	
	@Override
	public Expression extractSide(int node, RuleGraph gc) {
		// Builds a new expression of the same type from each child's extracted part, dropping
		// children that yield null; if all of them do, returns null so the parent can drop this
		// expression too.
		ArrayList<Expression> expressions = new ArrayList<>();
		for (Expression expression : m_expressions) {
			Expression tempExpression = expression.extractSide(node, gc);
			if (tempExpression != null) 
				expressions.add(tempExpression);
		}
		if (expressions.isEmpty()) return null;
		return new MultiExpression(expressions, type);
	}
	
	
	@Override
	public boolean containsExpression(Expression expression) {
		// Uses the list's equals-based lookup and looks only at direct children.
		return m_expressions.contains(expression);
	}

	@Override
	public Set<Integer> getNeededVars() {
		return null;
	}

	
}

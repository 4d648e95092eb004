/*
 * Interior node: an operator name with an ordered list of operand nodes, rendered as an indented
 * tree in which each operand sits two spaces deeper than its operator.
 */
package com.calratec.ebuilder.expression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An operator (==, !=, <, <=, >, >=, &&, ||, !) applied to its operands. */
public class OperatorExpression extends Expression
{
    private static final long serialVersionUID = 1L;

    private final String operatorName;
    private final ArrayList<IExpression> operandList;

    public OperatorExpression(String operatorName, IExpression... operands)
    {
        this.operatorName = operatorName;
        // Copies the varargs array into a new list, so later writes to the caller's array don't
        // change the operands; getOperandList hands out this same live list.
        this.operandList = new ArrayList<IExpression>(Arrays.asList(operands));
    }

    public String getOperatorName()
    {
        return operatorName;
    }

    public List<IExpression> getOperandList()
    {
        return operandList;
    }

    @Override
    public void accept(IExpressionVisitor expressionVisitor)
    {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString(String indent)
    {
        // Example: Operator(==) over an attribute and a literal renders as three lines, and both
        // operand lines start with indent plus two spaces.
        StringBuilder s = new StringBuilder(indent + "Operator(" + operatorName + ")");
        for (IExpression operand : operandList) {
            s.append("\n").append(operand.toString(indent + "  "));
        }
        return s.toString();
    }
}

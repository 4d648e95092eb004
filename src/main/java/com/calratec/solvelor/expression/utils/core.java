/*
 * Turns an expression tree into a predicate string by walking it with a visitor that appends to
 * one StringBuilder. Attributes become their bare names and literals are quoted or printed.
 * Operators with one operand are written as a prefix, and all others are written infix inside
 * parentheses. Each generatePQL call uses a fresh visitor, so calls share no state.
 */
package com.calratec.solvelor.expression.utils;

import com.calratec.ebuilder.expression.AttributeExpression;
import com.calratec.ebuilder.expression.IExpression;
import com.calratec.ebuilder.expression.IExpressionVisitor;
import com.calratec.ebuilder.expression.LiteralValueExpression;
import com.calratec.ebuilder.expression.OperatorExpression;

import java.math.BigDecimal;
import java.util.List;

public class core
{
    private core()
    {
    }

    /** Renders the tree as a scan predicate; a bare Expression renders as "" (all). */
    public static String generatePQL(IExpression expression)
    {
        PQLVisitor v = new PQLVisitor();
        expression.accept(v);
        return v.pql.toString();
    }

    private static class PQLVisitor implements IExpressionVisitor
    {
        private final StringBuilder pql = new StringBuilder();

        @Override
        public void visit(AttributeExpression expression)
        {
            pql.append(expression.getAttributeName());
        }

        @Override
        public void visit(LiteralValueExpression expression)
        {
            Object value = expression.getValue();
            // Doubles and floats go through BigDecimal, so 1.0E10 prints as 10000000000; a NaN or
            // infinite value makes BigDecimal throw NumberFormatException.
            if (value instanceof String) {
                String s = (String)value;
                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote isn't doubled again; it's becomes 'it\'s'.
                pql.append('\'').append(s.replace("\\", "\\\\").replace("'", "\\'")).append('\'');
            } else if (value instanceof Double || value instanceof Float) {
                // plain digits, no exponent
                pql.append(new BigDecimal(value.toString()).toPlainString());
            } else {
                // Integers, other Numbers and Booleans print with toString, and a null value
                // prints as null.
                pql.append(value);
            }
        }

        @Override
        public void visit(OperatorExpression expression)
        {
            List<IExpression> operands = expression.getOperandList();
            // A single operand gives prefix form with no space or parentheses, e.g. ! over the
            // attribute flag gives !flag.
            if (operands.size() == 1) {
                pql.append(expression.getOperatorName());
                operands.get(0).accept(this);
                return;
            }
            // Two or more operands are joined by the spaced operator inside parentheses: && over
            // (name == 'a') and !flag gives ((name == 'a') && !flag), and an operator with no
            // operands gives ().
            pql.append('(');
            for (int i = 0; i < operands.size(); i++) {
                if (i > 0) {
                    pql.append(' ').append(expression.getOperatorName()).append(' ');
                }
                operands.get(i).accept(this);
            }
            pql.append(')');
        }
    }
}

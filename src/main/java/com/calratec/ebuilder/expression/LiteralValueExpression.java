/*
 * Leaf node holding a constant; its three constructors limit the value to a String, a Number or a
 * Boolean, which visitors read back through getValue.
 */
package com.calratec.ebuilder.expression;

/** A constant: a String, a Number or a Boolean. */
public class LiteralValueExpression extends Expression
{
    private static final long serialVersionUID = 1L;

    private final Object value;

    /**
     * Passing a bare null literal to any constructor is ambiguous and does not compile; a typed
     * null variable is accepted and renders as Literal(null).
     */
    public LiteralValueExpression(String value)
    {
        this.value = value;
    }

    public LiteralValueExpression(Number value)
    {
        this.value = value;
    }

    public LiteralValueExpression(Boolean value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }

    @Override
    public void accept(IExpressionVisitor expressionVisitor)
    {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString(String indent)
    {
        return indent + "Literal(" + value + ")";
    }
}

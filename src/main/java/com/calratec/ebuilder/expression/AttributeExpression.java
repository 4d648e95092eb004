/*
 * Leaf node naming an attribute of the qualified class; visitors receive it through the
 * AttributeExpression overload of visit, and its text form is the indent followed by
 * Attribute(name).
 */
package com.calratec.ebuilder.expression;

/** A field of the class under qualification, by name. */
public class AttributeExpression extends Expression
{
    private static final long serialVersionUID = 1L;

    private final String attributeName;

    public AttributeExpression(String attributeName)
    {
        this.attributeName = attributeName;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    @Override
    public void accept(IExpressionVisitor expressionVisitor)
    {
        expressionVisitor.visit(this);
    }

    @Override
    public String toString(String indent)
    {
        return indent + "Attribute(" + attributeName + ")";
    }
}

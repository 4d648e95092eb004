/*
 * Contract every expression node meets: double dispatch to a visitor and indented text rendering.
 */
package com.calratec.ebuilder.expression;

public interface IExpression
{
    void accept(IExpressionVisitor expressionVisitor);

    String toString(String indent);
}

/*
 * One visit overload per concrete node; each node's accept picks the matching one.
 */
package com.calratec.ebuilder.expression;

public interface IExpressionVisitor
{
    void visit(AttributeExpression expression);

    void visit(LiteralValueExpression expression);

    void visit(OperatorExpression expression);
}

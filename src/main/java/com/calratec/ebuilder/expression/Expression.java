/*
 * A base expression whose visitor hook does nothing and whose toString(indent) returns an error
 * message until a subclass overrides it.
 */
package com.calratec.ebuilder.expression;

import java.io.Serializable;

public class Expression implements IExpression, Serializable
{
    private static final long serialVersionUID = 1L;
    
    @Override
    public void accept(IExpressionVisitor expressionVisitor)
    {
    }

    @Override
    public String toString() {
        return toString("");
    }

    public String toString(String indent) {
        return "ERROR: You need to override the toString(String indent) method.";
    }
}

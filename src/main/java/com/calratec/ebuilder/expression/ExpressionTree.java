/*
 * Pairs a class name with the root node of a predicate over that class and writes the pair out
 * with Java serialization.
 */
package com.calratec.ebuilder.expression;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A predicate (rootExpression) over instances of classUnderQualification, e.g. "Project". */
public class ExpressionTree implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String classUnderQualification;
    private final IExpression rootExpression;

    public ExpressionTree(String classUnderQualification, IExpression rootExpression)
    {
        this.classUnderQualification = classUnderQualification;
        this.rootExpression = rootExpression;
    }

    public String getClassUnderQualification()
    {
        return classUnderQualification;
    }

    public IExpression getRootExpression()
    {
        return rootExpression;
    }

    /** Writes this tree; read it back with ObjectInputStream.readObject(). */
    public void writeExpressionTree(ObjectOutputStream out) throws IOException
    {
        // Serializes the whole object graph, root and operands included; any non-Serializable node
        // in it makes writeObject throw NotSerializableException.
        out.writeObject(this);
    }
}

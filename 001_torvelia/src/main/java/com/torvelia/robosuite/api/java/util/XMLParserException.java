package com.torvelia.robosuite.api.java.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Unchecked, nestable exception. See individual Java doc for details.
 *
 */
public class XMLParserException extends RuntimeException
{
    /**
     * initCause is looked up reflectively. If the lookup fails, the field stays null and the cause
     * is kept only in _cause.
     */
    private static final Method _THROWABLE_INIT_CAUSE;

    private Throwable _cause;

    static
    {
        Method m = null;
        try
        {
            m = Throwable.class.getMethod("initCause",
                new Class[] { Throwable.class });
        }
        catch (NoSuchMethodException e)
        {
            // ignore
        }
        catch (SecurityException e)
        {
            // ignore
        }
        _THROWABLE_INIT_CAUSE = m;
    }

    /**
     * Constructs a new <CODE>XMLParserException</CODE>
     * that is linked to a parent <CODE>Throwable</CODE>.
     * @param message the message for this <CODE>XMLParserException</CODE>.
     * @param cause the parent <CODE>Throwable</CODE>
     */
    public XMLParserException(String message, Throwable cause)
    {
        super(message);
        if (cause != null)
        {
            doInitCause(cause);
        }
    }

    /**
     * Constructs a new <CODE>XMLParserException</CODE>
     * from just a String message.
     * @param message the message for this <CODE>XMLParserException</CODE>.
     */
    public XMLParserException(String message)
    {
        this(message, null);
    }

    /**
     * Constructs a new <CODE>XMLParserException</CODE> from
     * a parent <CODE>Throwable</CODE>.
     * @param cause the parent <CODE>Throwable</CODE>.
     */
    public XMLParserException(Throwable cause)
    {
        // The message is the cause's toString, or null when the cause is null.
        this(cause == null ? null : cause.toString(), cause);
    }

    /**
     * Returns the <CODE>Throwable</CODE> that is marked
     * as the cause of this <CODE>XMLParserException</CODE>,
     * if any, or null if the cause is nonexistent or
     * unknown.
     * @return the <CODE>Throwable</CODE> (if any) that
     * is the cause of this <CODE>XMLParserException</CODE>.
     */
    @Override
    public Throwable getCause()
    {
        // Returns the field rather than Throwable's own cause, so this works even when the
        // reflective initCause was not found.
        return _cause;
    }

    private void doInitCause(Throwable cause)
    {
        // An exception cannot be its own cause. The check runs before _cause is set.
        if (this == cause)
        {
            throw new IllegalArgumentException();
        }
        _cause = cause;
        if (_THROWABLE_INIT_CAUSE != null)
        {
            try
            {
                _THROWABLE_INIT_CAUSE.invoke(this, new Object[] { cause });
            }
            catch (IllegalAccessException e)
            {
                // ignore it and continue on.
            }
            catch (InvocationTargetException e)
            {
                // Errors thrown by initCause are unwrapped and rethrown as-is.
                throw (RuntimeException) e.getTargetException();
            }
        }
    }
}

package com.torvelia.robosuite.api.java.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Class to perform logging. The value of the runtime
 * system property called "DEBUG_ON" determines what, if
 * anything, should be logged.
 * <br><br>
 * "ALL" - log everything.
 * <br>
 * comma-delimited list of fully-qualified Java class
 * or package names that should be logged. Classes inside
 * a listed package are automatically logged.
 * <br><br>
 * If the DEBUG_ON property is not present or has any
 * other value, nothing is logged.
 *
 */
public final class Debug
{
    /**
     * Constant value for the name of the system property
     * value for debugging.
     */
    public static final String DEBUG_SYSTEM_PROPERTY_NAME = "DEBUG_ON";
    /**
     * System.out is captured at class load, so a later System.setOut does not redirect this
     * output.
     */
    private static final PrintStream _OUT = System.out;
    private static final Map<String, Boolean> _LOGGING_MAP = new HashMap<String, Boolean>();
    private static final boolean _IS_ALL_ON;
    
    
    private final boolean _on;
    private final Class _class;

    /**
     * DEBUG_ON is read once at class initialization; later changes to the property are ignored.
     */
    static
    {
        String debugOn = System.getProperty(DEBUG_SYSTEM_PROPERTY_NAME);
        if (debugOn != null)
        {
            debugOn = debugOn.trim();
        }
        // "ALL" must match exactly after trimming; "all" is treated as a name list.
        _IS_ALL_ON = "ALL".equals(debugOn);
        if (debugOn != null && !_IS_ALL_ON)
        {
            // Tokens are stored untrimmed, so names must follow commas without spaces.
            StringTokenizer st = new StringTokenizer(debugOn, ",");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken();
                // Only TRUE is ever stored, so any entry found turns logging on.
                _LOGGING_MAP.put(s, Boolean.TRUE);
            }
        }
    }

    /**
     * Returns a <CODE>Debug</CODE> instance that
     * can be used for logging.
     * @param c the Java class for whom logging will be done.
     * @return a <CODE>Debug</CODE> instance that
     * can be used for logging.
     */
    public static Debug getDebug(final Class c)
    {
        // The on/off decision is fixed when the instance is created.
        if (_IS_ALL_ON)
        {
            return new Debug(true, c);
        }
        String s = c.getName();
        int i = s.lastIndexOf('.');
        // The name is shortened one segment at a time. For a class a.b.C the lookups are "a.b.C",
        // then "a.b", then "a" after the loop.
        do 
        {
            final Boolean on = _LOGGING_MAP.get(s);
            if (on != null)
            {
                return new Debug(on.booleanValue(), c);
            }
            if (i == -1)
            {
                break;
            }
            s = s.substring(0, i);
            i = s.lastIndexOf('.');
        }
        while (i != -1);
        final Boolean on = _LOGGING_MAP.get(s);
        if (on != null)
        {
            return new Debug(on.booleanValue(), c);
        }
        return new Debug(false, c);
    }

    private Debug(final boolean on, final Class c)
    {
        _on = on;
        _class = c;
    }

    /**
     * Logs the given <CODE>message</CODE> and <CODE>error</CODE>,
     * if applicable.
     * @param message a <CODE>String</CODE>.
     * @param throwable a <CODE>Throwable</CODE>.
     */
    public void log(final String message, final Throwable throwable)
    {
        if (!_on)
        {
            return;
        }
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter out = new PrintWriter(stringWriter);
        out.print("<debug> <");
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        out.print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        out.print("> <");
        out.print(_class.getName());
        out.print(">");
        if (message != null)
        {
            out.println();
            out.print(message);
        }
        if (throwable != null)
        {
            out.println();
            throwable.printStackTrace(out);
        }
        out.println();
        out.flush();
        // The whole entry is built in memory first and then written with a single print call.
        _OUT.print(stringWriter.toString());
    }

    /**
     * Logs the given <CODE>message</CODE>.
     * @param message a <CODE>String</CODE>.
     */
    public void log(String message)
    {
        log(message, null);
    }
    
    /**
     * Logs the given <CODE>Throwable</CODE>.
     * @param throwable a <CODE>Throwable</CODE>.
     */
    public void log(Throwable throwable)
    {
        log(null, throwable);
    }

    /**
     * Returns true if this <CODE>Debug</CODE> instance
     * will log messages.
     * @return true if this <CODE>Debug</CODE> instance
     * will log messages.
     */
    public boolean isOn()
    {
        return _on;
    }
    
    
}

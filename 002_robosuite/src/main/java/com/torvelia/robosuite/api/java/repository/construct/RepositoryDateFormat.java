package com.torvelia.robosuite.api.java.repository.construct;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Utility class for dealing with Robosuite date formats.
 * 
 */
public class RepositoryDateFormat
{
    /**
     *  Returns a Robosuite date format.
     * 
     * @return the Robosuite date format
     */
    public static DateFormat getDateFormat()
    {
        // Each call returns a new instance, so callers never share one formatter's parse and
        // format state. HH is the 24-hour clock, and the default time zone and locale apply.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }
    
    /**
     * Private constructor to prevent instantiation of Utility class.
     */
    private RepositoryDateFormat()
    {
    
    }
}

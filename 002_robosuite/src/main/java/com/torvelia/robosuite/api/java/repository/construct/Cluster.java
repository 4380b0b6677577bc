package com.torvelia.robosuite.api.java.repository.construct;

import java.util.Arrays;

/**
 * POJO representing a Robosuite server cluster.
 * 
 */
public class Cluster
{
    /**
     * Stores the name of this cluster in a short human-readable format.
     */
    private String _name;

    /**
     * The RoboServers contained in this cluster.
     */
    private RoboServer[] _servers;

    /**
     * Whether this cluster uses SSL for its communications or not.
     */
    private boolean _ssl;

    /**
     * Creates a new instance of this class.
     * 
     */
    public Cluster(String name, RoboServer[] servers, boolean ssl)
    {
        // Only the name is checked. A null servers array is accepted, and toString allows for it.
        if (null == name)
        {
            throw new NullPointerException("Name may not be null");
        }

        _name = name;
        // The array is kept by reference, not copied, so later changes by the caller show through
        // getServers.
        _servers = servers;
        _ssl = ssl;
    }

    /**
     * Returns the <b>name</b> value.
     * 
     * @return The name value.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns the <b>servers</b> value.
     * 
     * @return The servers value.
     */
    public RoboServer[] getServers()
    {
        return _servers;
    }

    /**
     * Returns the <b>ssl</b> value.
     * 
     * @return The ssl value.
     */
    public boolean isSsl()
    {
        return _ssl;
    }

    /**
     * Returns a <code>String</code> representation of this <code>Cluster</code>.
     * 
     * @return A <code>String</code> representation of this <code>Cluster</code>.
     */
    @Override
    public String toString()
    {
        // Arrays.asList lists the servers by element instead of printing the array identity. A
        // null array prints as "null".
        return "Cluster{" + "name='" + _name + '\'' + ", servers=" + (_servers == null ? null : Arrays.asList(_servers))
                + ", ssl=" + _ssl + '}';
    }
}

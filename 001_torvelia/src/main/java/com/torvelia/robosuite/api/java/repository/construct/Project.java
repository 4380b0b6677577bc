package com.torvelia.robosuite.api.java.repository.construct;

/**
 * POJO representing a Robosuite project, as listed by the repository.
 * 
 */
public class Project
{
    private String _name;

    /**
     * Creates a new instance of this class.
     * 
     * @param name the name of this Project
     */
    public Project(String name)
    {
        _name = name;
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
     * Returns a <code>String</code> representation of this <code>Project</code>.
     * 
     * @return A <code>String</code> representation of this <code>Project</code>.
     */
    @Override
    public String toString()
    {
        return "Project(name=" + _name + ")";
    }
}

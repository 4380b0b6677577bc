package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

/**
 * A list of environments.
 *
 **/
public final class Environments extends AbstractList implements Serializable {
    private static final long serialVersionUID = -4418315244372059729L;

    private final Environment[] _environments;

    /**
     * Create an empty list of environments.
     *
     **/
    public Environments() {
        // A shared zero-length array is never used; each empty list gets its own array.
        this(new Environment[0]);
    }

    /**
     * Create a list of environments containing one element.
     * @param environment the environment; must not be null.
     *
     **/
    public Environments(Environment environment) {
        // A null environment throws NullPointerException from the private constructor.
        this(new Environment[] { environment });
    }

    /**
     * Create a list of environments containing the environments in
     * <code>environments</code>.
     * @param environments the list of environments; must not contain null.
     *
     * @throws ArrayStoreException if <code>environments</code> contains an element
     * that is not an <code>Environment</code>.
     **/
    public Environments(List environments) {
        // toArray into an Environment[] throws ArrayStoreException for foreign elements, and it
        // returns a fresh array that the list does not keep. A null list throws
        // NullPointerException.
        this((Environment[]) environments.toArray(new Environment[environments.size()]));
    }

    /**
     * The array is stored without copying, so every caller must pass an array that nothing else
     * holds. All three public constructors do.
     */
    private Environments(Environment[] environments) {
        for (int i = 0; i < environments.length; i++) {
            if (environments[i] == null) {
                throw new NullPointerException();
            }
        }
        _environments = environments;
    }

    /**
     * Get the environment at the specified index.
     * @param index the index to get.
     * @return the environment.
     * @throws ArrayIndexOutOfBoundsException if <code>index &lt; 0 ||
     * index &gt;= size()</code>
     *
     **/
    public Object get(int index) {
        return _environments[index];
    }

    /**
     * Get the first element of class <code>environmentClass</code>.
     * @return the environment;<br>
     *         <code>null</code> if no environment of this class exists.
     *
     **/
    public Environment getEnvironmentByClass(Class environmentClass) {
        // This returns the first match in list order, and subclasses and interface implementations
        // also match. On an empty list it returns null without touching environmentClass.
        for (int i = 0; i < size(); i++) {
            if (environmentClass.isInstance(get(i))) {
                return (Environment) get(i);
            }
        }
        return null;
    }

    /**
     * Get the environment at the specified index.
     * @return the environment.
     * @throws ArrayIndexOutOfBoundsException if <code>index &lt; 0 ||
     * index &gt;= size()</code>
     **/
    public Environment getEnvironment(int index) {
        return _environments[index];
    }

    /**
     * Get the size of the list.
     * @return the number of environments in the list.
     *
     **/
    public int size() {
        return _environments.length;
    }

}

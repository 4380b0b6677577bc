package com.torvelia.robosuite.api.java.rql.construct;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.List;

/**
 * List of environments.
 */
public final class Environments extends AbstractList<Environment> implements Serializable {
	
    // ---- Serialization Version ------------------------------------------------------

    private static final long serialVersionUID = -4418315244372059729L;


    // ---- Constructors ---------------------------------------------------------------
    
	/**
	 * Default constructor.
	 * Creates an empty environment array.
	 */
	public Environments() {
		this(new Environment[0]);
	}
    
	/**
	 * Constructs a set of one environment.
	 * @param environment The environment entry.
	 */
	public Environments(Environment environment) {
		this(new Environment[] { environment });
	}
	
    /**
     * Constructs the list of environments.
     * @param environments List of environment entries.
     */
    public Environments(List<Environment> environments) {
		this((Environment[]) environments.toArray(new Environment[environments.size()]));
    }
    
    /**
     * Constructs the list of environments.
     * @param environments List of environment entries.
     */
    private Environments(Environment[] environments) {
    	// Ensure that no element in the environment array is null.
        for (int i = 0; i < environments.length; i++) {
			if (environments[i] == null) {
				throw new NullPointerException();
			}
        }
        _environments = environments;
    }

    // ---- Fields ---------------------------------------------------------------------

    /**
     * Array of the environments.
     */
    private Environment[] _environments;
    
    // ---- Methods ---------------------------------------------------------------------
    
    /**
     * Returns the element at the specified position in this list.
     * @param index index of the element to return.
     * @return  the element at the specified position in this list.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    public Environment get(int index) {
        return _environments[index];
    }
    
	/**
	 * Returns the {@link Environment} from the array that has the given
     * implementation class.
	 * If no environment with the given implementation class is
     * found within the array, then <code>null</code> is returned.
	 * @param environmentClass The implementation class of the
	 * environment to be looked up.
	 * @return The {@link Environment} environment
	 * implementation object for the class.
	 */
	public Environment getEnvironmentByClass(Class environmentClass) {
		for (int index = 0; index < size(); index++) {
			if (environmentClass.isInstance(get(index))) {
				return get(index);
			}
		}
		return null;
	}

    /**
     * Returns the number of elements in this list.
     *
     * @return  the number of elements in this list.
     */
    public int size() {
        return _environments.length;
    }
    
	/**
	 * Returns the environment at the indicated index.
	 * @param index The index of the environment.
	 * @return The environment at the indicated index.
	 * @throws IndexOutOfBoundsException if the given index is
	 * not the index of a valid environment.
	 */
	public Environment getEnvironment(int index) {
		return _environments[index];
	}

	/**
	 * @see AbstractList#add(int, Object)
	 */
	public void add(int index, Environment obj) {
		final int currentLength = _environments.length;
        Environment[] newEnvironments = new Environment[currentLength + 1];
        System.arraycopy(_environments, 0, newEnvironments, 0, index);
        System.arraycopy(_environments, index, newEnvironments, index + 1, currentLength - index);
        newEnvironments[index] = obj;
        _environments = newEnvironments;
	}

	/**
	 * @see AbstractList#remove(int)
	 */
	public Environment remove(int index) {
		final Environment oldValue = _environments[index];
		final int currentLength = _environments.length;
        Environment[] newEnvironments = new Environment[currentLength - 1];
        System.arraycopy(_environments, 0, newEnvironments, 0, index);
        System.arraycopy(_environments, index + 1, newEnvironments, index, currentLength - index - 1);
        _environments = newEnvironments;
        return oldValue;
	}
}

package com.torvelia.robosuite.api.java.rql.construct;

import java.util.AbstractList;
import java.util.List;

/**
 * An immutable <code>MessageEnvironment</code> implementation
 * which aggregates a list of zero or more individual
 * <code>MessageEnvironment</code> objects.
 */
public final class AggregateMessageEnvironment
        extends AbstractList
        implements MessageEnvironment
{
    /**
     * Kept fixed so that serialized forms stay readable. Changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 598784833220490104L;
    /**
     * Holds no null entries once construction finishes and is only read afterwards. AbstractList's
     * default add, set and remove throw UnsupportedOperationException, so together these keep the
     * list immutable.
     */
    private final MessageEnvironment[] _messageEnvironments;

    /**
     * Constructs a new <code>AggregateMessageEnvironment</code>
     * object with no sub-<code>MessageEnvironment</code> objects.
     */
    public AggregateMessageEnvironment()
    {
        // A zero-length array gives an empty aggregate: size() is 0 and the null check loop does
        // nothing.
        this(new MessageEnvironment[0]);
    }

    /**
     * Constructs a new <code>AggregateMessageEnvironment</code>
     * object with one sub-<code>MessageEnvironment</code> object.
     * @param environment1 a <code>MessageEnvironment</code>
     * @exception NullPointerException if the sub-<code>MessageEnvironment</code>
     * object is <code>null</code>
     */
    public AggregateMessageEnvironment(MessageEnvironment environment1)
    {
        // No null check here; the private constructor rejects a null element.
        this(new MessageEnvironment[]{environment1});
    }

    /**
     * Constructs a new <code>AggregateMessageEnvironment</code>
     * object with two sub-<code>MessageEnvironment</code> objects.
     * @param environment1 a <code>MessageEnvironment</code>
     * @param environment2 a <code>MessageEnvironment</code>
     * @exception NullPointerException if one of the
     * sub-<code>MessageEnvironment</code> objects is <code>null</code>
     */
    public AggregateMessageEnvironment(MessageEnvironment environment1,
                                       MessageEnvironment environment2)
    {
        this(new MessageEnvironment[]{environment1, environment2});
    }

    /**
     * Constructs a new <code>AggregateMessageEnvironment</code>
     * object with three sub-<code>MessageEnvironment</code> objects.
     * @param environment1 a <code>MessageEnvironment</code>
     * @param environment2 a <code>MessageEnvironment</code>
     * @param environment3 a <code>MessageEnvironment</code>
     * @exception NullPointerException if one of the
     * sub-<code>MessageEnvironment</code> objects is <code>null</code>
     */
    public AggregateMessageEnvironment(MessageEnvironment environment1,
                                       MessageEnvironment environment2,
                                       MessageEnvironment environment3)
    {
        this(new MessageEnvironment[]{environment1,
                                      environment2,
                                      environment3});
    }

    /**
     * Constructs a new <code>AggregateMessageEnvironment</code>
     * object with sub-<code>MessageEnvironment</code> objects
     * represented by a list of <code>MessageEnvironment</code> objects.
     * Changes made to the collection after constructing the
     * <code>AggregateMessageEnvironment</code> object will not
     * affect the new object.
     * @param messageEnvironments a <code>List</code> of <code>MessageEnvironment</code>
     * objects
     * @exception ArrayStoreException if the <code>messageEnvironments</code> parameter
     * contains something which is not a <code>MessageEnvironment</code>
     * @exception NullPointerException if the <code>messageEnvironments</code> parameter
     * contains <code>null</code>
     */
    public AggregateMessageEnvironment(final List messageEnvironments)
    {
        // Sizing the array to the list lets toArray fill it. An element that is not a
        // MessageEnvironment raises ArrayStoreException before the null check runs. An empty list
        // gives an empty aggregate.
        this((MessageEnvironment[]) messageEnvironments.toArray(
                new MessageEnvironment[messageEnvironments.size()]));
    }

    /**
     * Keeps the array without copying. Every public constructor passes an array built for this
     * call.
     */
    private AggregateMessageEnvironment(final MessageEnvironment[] messageEnvironments)
    {
        for (int i = 0; i < messageEnvironments.length; i++)
        {
            if (messageEnvironments[i] == null)
                throw new NullPointerException();
        }
        _messageEnvironments = messageEnvironments;
    }

    /**
     * Returns the sub-<code>MessageEnvironment</code> object
     * at the specified index.
     * @param index an <code>int</code> value
     * @see #getMessageEnvironment(int)
     */
    public Object get(final int index)
    {
        // Indexes outside 0 to size()-1 throw ArrayIndexOutOfBoundsException.
        return (Object) _messageEnvironments[index];
    }

    /**
     * Returns the sub-<code>MessageEnvironment</code> object
     * at the specified index.
     * @param index an <code>int</code> value
     */
    public MessageEnvironment getMessageEnvironment(int index)
    {
        return _messageEnvironments[index];
    }

    /**
     * Returns the number of sub-<code>MessageEnvironment</code>
     * objects in this <code>AggregateMessageEnvironment</code> object.
     */
    public int size()
    {
        // AbstractList builds its iterator, equals and hashCode on size() and get(). An aggregate
        // therefore equals any List holding equal elements in the same order.
        return _messageEnvironments.length;
    }
}

/*
 * Marks a Message as a request; it adds no members.
 */
package com.torvelia.robosuite.api.java.repository.engine.messages;

public interface Request<T> extends Message<T> {
}

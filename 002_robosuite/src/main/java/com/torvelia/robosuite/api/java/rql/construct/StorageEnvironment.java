package com.torvelia.robosuite.api.java.rql.construct;

/**
 * Specifies the operational context for named entity
 * storage.
 */
public interface StorageEnvironment extends Environment {}

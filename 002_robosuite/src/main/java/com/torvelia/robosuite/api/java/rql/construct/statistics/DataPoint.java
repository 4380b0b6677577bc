package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.io.Serializable;

/**
 * One sampled value of a statistics series together with the time it was taken.
 * @see DataPointList
 */
public class DataPoint implements Serializable {

	private static final long serialVersionUID = 3147427350614880261L;

	/**
	 * The number of milliseconds since 1970 when this point was taken.
	 */
	public final long time;

	/**
	 * The sampled value.
	 */
	public final long value;

	/**
	 * Creates a data point for the given value. The time is taken from the local clock when the
	 * point is built.
	 * @param value the sampled value.
	 */
	public DataPoint(long value) {
		this.time = System.currentTimeMillis();
		this.value = value;
	}
}

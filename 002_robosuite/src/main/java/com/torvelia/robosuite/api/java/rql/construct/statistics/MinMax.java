package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.io.Serializable;

/**
 * The lowest and the highest data point of a stretch of a statistics series.
 * @see MinMaxList
 * @see DataPointList#getMinMax()
 */
public class MinMax implements Serializable {

	private static final long serialVersionUID = -2360385931780214437L;

	private DataPoint _min;
	private DataPoint _max;

	public MinMax(DataPoint min, DataPoint max) {
		_min = min;
		_max = max;
	}

	public DataPoint getMin() {
		return _min;
	}

	public DataPoint getMax() {
		return _max;
	}

	/**
	 * Returns the time of the later of the two data points, in milliseconds since 1970.
	 * @return
	 */
	public long getTime() {
		return Math.max(_min.time, _max.time);
	}
}

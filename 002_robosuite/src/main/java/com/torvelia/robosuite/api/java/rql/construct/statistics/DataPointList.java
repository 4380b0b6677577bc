package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Maintains a fixed sized FIFO list of data (data points and timestamps).
 * Provides a way to read returns a delta.
 * @see DataPoint
 */
public class DataPointList {
	/**
	 * Fixed-size FIFO. Every read and write of _list goes through _mutex.
	 */
	private int _maxSize;
	private LinkedList<DataPoint> _list;

	private final Object _mutex = new Object();
	
	/**
	 * Create a data point list with the given number of maximum elements.
	 * @param maxSize
	 */
	public DataPointList(int maxSize) {
		_maxSize = maxSize;
		_list = new LinkedList<DataPoint>();
	}

	/**
	 * Adds a data point to this list.
	 * <p>
	 * @param dataPoint the data point to add.
	 */
	public void add(DataPoint dataPoint) {
		synchronized (_mutex) {
			// Drops one oldest entry per add, so once full the size stays at _maxSize.
			if (_list.size() == _maxSize) {
				_list.removeFirst();
			}
			_list.addLast(dataPoint);
		}
	}

	/**
	 * Adds a List of <code>DataPoint</code>s to this DataPointList.
	 * <p>
	 * @param data the list of data points.
	 */
	public void addAll(List<DataPoint> data) {
		// The outer lock makes the whole batch atomic. add takes the same monitor again, which
		// Java allows because monitors are reentrant.
		synchronized (_mutex) {
			if (data != null) {
				for (DataPoint aData : data) {
					add (aData);
				}
			}
		}
	}

	/**
	 * returns a list of data since the given timestamp. Note, timestamps may not be consecutive.
	 * @param timestamp as used in <code>add</code>.
	 * @return a list of DataPoints
	 */
	public List getDelta(long timestamp) {
		List<DataPoint> list;
		synchronized (_mutex) { // may be slow for large data sets
			list = new ArrayList<DataPoint>();
			for (DataPoint stat : _list) {
				// Strictly greater, so passing the time of the last seen point excludes that
				// point.
				if (stat.time > timestamp) {
					list.add(stat);
				}
			}
		}
		// A fresh copy is returned, so callers can iterate it without holding the lock.
		return list;
	}

	/**
	 * Returns the entire list.
	 * @return
	 */
	public List getData() {
		List list;
		synchronized (_mutex) {
			list = new ArrayList<DataPoint>(_list);
		}
		return list;
	}

	public DataPoint getLastPoint() {
		synchronized (_mutex) {
			if (_list.size() == 0) {
				return null;
			} else {
				return _list.getLast();
			}
		}
	}

	public MinMax getMinMax() {
		synchronized (_mutex) {
			if (_list.size() > 0) {
				DataPoint min = _list.getFirst();
				DataPoint max = _list.getFirst();
				for (DataPoint curr : _list) {
					// The comparisons are strict, so on ties the earliest point is kept.
					if (curr.value > max.value) {
						max = curr;
					}
					if (curr.value < min.value) {
						min = curr;
					}
				}
				return new MinMax(min, max);
			} else {
				// An empty list yields two DataPoint(0) entries rather than null.
				return new MinMax(new DataPoint(0), new DataPoint(0));
			}
		}
	}

}

package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MinMaxList {

	/**
	 * Merges adjacent MinMax entries into groups, keeping the lowest min and highest max of each
	 * group.
	 */
	public static List<MinMax> resample(List<MinMax> list, int maxDataPoints) {
		// Returns the same list instance, not a copy, when it is below the limit.
		if (list.size() < maxDataPoints) {
			// no resmapling needed
			return list;
		} else {
			int size = list.size();
			int pointsPersSample = 1;
			// this does a poor job of finding pointsPersSample that near fit the total size/maxDataPoints
			while (size > maxDataPoints) {
				size /= 2;
				pointsPersSample *= 2;
			}
			// Copies into an ArrayList so the indexed get in the loop runs in constant time.
			if (!(list instanceof ArrayList)) {
				list = new ArrayList<MinMax>(list);
			}
			List<MinMax> resampled = new ArrayList<MinMax>();
			if (list.size() > 0) {
				DataPoint min = list.get(0).getMin();
				DataPoint max = list.get(0).getMax();
				int i = 1;
				MinMax curr;
				for (; i < list.size(); i++) {
					curr = list.get(i);
					if (curr.getMax().value > max.value) {
						max = curr.getMax();
					}
					if (curr.getMin().value < min.value) {
						min = curr.getMin();
					}
					// The first group spans indexes 0 through pointsPersSample. After each emit,
					// the next index seeds the following group. With 4 the groups are 0-4, 5-8,
					// 9-12.
					if (i % pointsPersSample == 0) {
						resampled.add(new MinMax(min, max));
						i++;
						if (i < list.size()) {
							curr = list.get(i);
							min = curr.getMin();
							max = curr.getMax();
						}
					}
				}
				// A trailing group is added when the loop ends with entries that were not yet
				// emitted.
				if (i == list.size()) {
					resampled.add(new MinMax(min, max));
				}
			}

			return resampled;
		}
	}

	private int _maxSize;
	private LinkedList<MinMax> _list;

	private final Object _mutex = new Object();

	/**
	 * Create a min/max list with the given number of maximum elements.
	 * @param maxSize
	 */
	public MinMaxList(int maxSize) {
		_maxSize = maxSize;
		_list = new LinkedList<MinMax>();
	}

	/**
	 * Adds a data point to this list.
	 * <p>
	 * @param dataPoint the data point to add.
	 */
	public void add(MinMax dataPoint) {
		synchronized (_mutex) {
			if (_list.size() == _maxSize) {
				_list.removeFirst();
			}
			_list.addLast(dataPoint);
		}
	}

	/**
	 * Adds a List of <code>MinMax</code>es to this MinMaxList.
	 * <p>
	 * @param data the list of data points.
	 */
	public void addAll(List<MinMax> data) {
		// Each add takes the lock separately, so other threads may interleave with this batch.
		if (data != null) {
			for (MinMax aData : data) {
				add(aData);
			}
		}
	}

	/**
	 * returns a list of data since the given timestamp. Note, timestamps may not be consecutive.
	 * @param timestamp as used in <code>add</code>.
	 * @return a list of MinMax entries
	 */
	public List<MinMax> getDelta(long timestamp) {
		List<MinMax> list;
		synchronized (_mutex) { // may be slow for large data sets
			list = new ArrayList<MinMax>();
			for (MinMax stat : _list) {
				if (stat.getTime() > timestamp) {
					list.add(stat);
				}
			}
		}
		return list;
	}

	/**
	 * Returns the entire list.
	 * @return
	 */
	public List<MinMax> getData() {
		List list;
		synchronized (_mutex) {
			list = new ArrayList<MinMax>(_list);
		}
		return list;
	}
}

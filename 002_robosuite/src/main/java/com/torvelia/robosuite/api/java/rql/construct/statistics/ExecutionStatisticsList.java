package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Maintains a fixed sized FIFO list of data. Provides a way to read a list
 * of data starting from a given timestamp.
 * @see ExecutionStatistics
 */
public class ExecutionStatisticsList {
	/**
	 * The default 2000 is always replaced by the constructor argument.
	 */
	int _maxEntries = 2000;
	/**
	 * Raw list holding only ExecutionStatistics; getList casts every element.
	 */
	LinkedList _list = new LinkedList();
	long _lastTimestamp = 0;

	final Object _listMutex = new Object();

	/**
	 * Create a new ExecutionStatisticsList that will allow <code>maxEntries</code> elements in it.
	 * The oldest element will be dropped first to make room for new data.
	 * @param maxEntries the size of the list.
	 */
	public ExecutionStatisticsList(int maxEntries) {
		_maxEntries = maxEntries;
	}

	/**
	 * Adds a list of <code>ExecutionStatistics</code>s to this ExecutionStatisticsList.
	 * <p>
	 * The oldest elements are dropped to keep the list within its maximum size,
	 * and the timestamp of the last element is stored.
	 * <p>
	 * @param delta
	 */
	public void add(List delta) {
		synchronized (_listMutex) {
			// A null delta makes addAll throw NullPointerException before the list changes.
			_list.addAll(delta);
			// Negative while under the limit, so nothing is removed. Example: max 2000 with 1990
			// held and 15 added gives 2005, and the 5 oldest are dropped.
			int count = _list.size() - _maxEntries;
			for (int i = 0; i < count; i++) {
				_list.removeFirst();
			}
			// With no entries, the stored timestamp is left as it was.
			if (_list.size() > 0) {
				_lastTimestamp = ((ExecutionStatistics)_list.getLast()).getTimestamp();
			}
		}
	}

	/**
	 * Adds an <code>ExecutionStatistics</code>s to this ExecutionStatisticsList.
	 * <p>
	 * @param stat
	 */
	public void add(ExecutionStatistics stat) {
		List list = new ArrayList(1);
		list.add(stat);
		add(list);
	}

	/**
	 * Returns the entire list.
	 * @return a list of ExecutionStatistics
	 */
	public List getList() {
		// Timestamp 0 returns every entry with a positive timestamp, which covers all made from
		// System.currentTimeMillis.
		return getList(0);
	}

	/**
	 * returns a list of data since the given timestamp. Note, timestamps may not be consecutive.
	 * @param timeStamp
	 * @return a list of ExecutionStatistics
	 */
	public List getList(long timeStamp) {
		List list;
		synchronized (_listMutex) { // may be slow for large data sets
			list = new ArrayList();
			Iterator itr = _list.iterator();
			while (itr.hasNext()) {
				ExecutionStatistics stat = (ExecutionStatistics)itr.next();
				if (stat.getTimestamp() > timeStamp) {
					list.add(stat);
				}
			}
		}
		return list;
	}

	/**
	 * @return the last recorded timestamp from the consumed data.
	 */
	public long getLastTimestamp() {
		synchronized (_listMutex) {
			return _lastTimestamp;
		}
	}

}

/*
 * Keeps a bounded, time-ordered history of execution statistics behind one mutex: add appends new
 * entries and trims the oldest ones beyond the limit, and getList copies out the entries newer
 * than a given timestamp.
 */
package com.torvelia.robosuite.api.java.rql.construct.statistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ExecutionStatisticsList {

	int _maxEntries             = 2000;

	LinkedList<ExecutionStatistics> _list = new LinkedList<ExecutionStatistics>();
	long                            _lastTimestamp = 0;

	/** Mutex to control access to _list */
	final Object _listMutex = new Object();

	public ExecutionStatisticsList(int maxEntries) {
		_maxEntries = maxEntries;
	}

	public void add(List<ExecutionStatistics> delta) {
		synchronized(_listMutex) {
			_list.addAll(delta);

			// Clip top if we went over max entries
			int count = _list.size() - _maxEntries;
			for (int i = 0; i < count; i++) {
				_list.removeFirst();
			}

			// An empty list keeps the previous last timestamp.
			if (_list.size() > 0)
				_lastTimestamp = _list.getLast().getTimestamp();
		}
	}

	public void add(ExecutionStatistics stat) {
		List<ExecutionStatistics> list = new ArrayList<ExecutionStatistics>(1);
		list.add(stat);
		add(list);
	}

	public List<ExecutionStatistics> getList() {
		return getList(0);
	}

	/**
	 * @param timeStamp
	 * @return statistics with a greater timestamp only
	 */
	public List<ExecutionStatistics> getList(long timeStamp) {

		synchronized(_listMutex) {
			// A fresh list is returned, so callers can use it outside the lock.
			ArrayList<ExecutionStatistics> list = new ArrayList<ExecutionStatistics>();
			Iterator itr = _list.iterator();
			while (itr.hasNext()) {
				ExecutionStatistics stat = (ExecutionStatistics) itr.next();
				if (stat.getTimestamp() > timeStamp) {
					list.add(stat);
				}
			}
			return list;
		}

	}

	public long getLastTimestamp() {
		synchronized(_listMutex) {
			return _lastTimestamp;
		}
	}

}
